/*
 * Shows one card per item_ra row for each RA entry, with the company name, credit code and a
 * request-type label. The caller supplies the list and an OnItemClick callback when the adapter is
 * built. onCreateViewHolder inflates a card, and onBindViewHolder fills it. Each card's click
 * passes the entry bound at that position back through the callback.
 */
package cn.com.bellavan.asca.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.bean.RaBean;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RaAdapter extends RecyclerView.Adapter<RaAdapter.ViewHolder> {

    private Context mContext;
    private List<RaBean.RaData>mList;
    /**
     * Must be non-null, since each card click calls it without a check.
     */
    OnItemClick mOnItemClick;

    public RaAdapter(Context mContext, List<RaBean.RaData> mList, OnItemClick onItemClick) {
        this.mContext = mContext;
        this.mList = mList;
        this.mOnItemClick = onItemClick;
    }

    @NonNull
    @NotNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ra, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull ViewHolder holder, int position) {
        RaBean.RaData data = mList.get(position);
        holder.name.setText(data.getCorpName());
        holder.code.setText(data.getCreditCode());
        // Codes "1" to "4" map to the four labels. Any other code leaves the type text unchanged,
        // which in a recycled card is the label of the item shown there before.
        if (data.getRequestType().equals("1")){
            holder.type.setText("新办");
        }else if (data.getRequestType().equals("2")){
            holder.type.setText("变更");
        }else if (data.getRequestType().equals("3")){
            holder.type.setText("续签");
        }else if (data.getRequestType().equals("4")){
            holder.type.setText("补办");
        }
        // Each bind replaces the listener, so a recycled card always reports the entry it
        // currently shows.
        holder.linearLayout.setOnClickListener(view -> {
            mOnItemClick.onClick(data);
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView code;
        TextView type;
        MaterialCardView linearLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_ra_name);
            code = itemView.findViewById(R.id.item_ra_state);
            type = itemView.findViewById(R.id.item_ra_type);
            linearLayout = itemView.findViewById(R.id.item_ra_linear);
        }
    }

    public interface OnItemClick {
        void onClick( RaBean.RaData data);
    }
}
