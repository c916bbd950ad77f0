/*
 * Binds operation-history entries to item_log rows in a RecyclerView, showing each entry's
 * description, creation time, a success or failure label and an icon picked by its request action.
 * onCreateViewHolder inflates a row, and the ViewHolder looks up its four views once.
 * onBindViewHolder then fills them from the list entry at the given position. The constructor
 * stores the list itself, so getItemCount follows the list's current size.
 */
package cn.com.bellavan.asca.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.bean.LogBean;

import java.util.List;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {

    private Context mContext;
    private List<LogBean.OperationHistoryBean>mList;

    public LogAdapter( Context mContext,  List<LogBean.OperationHistoryBean> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LogBean.OperationHistoryBean bean = mList.get(position);
        holder.name.setText(bean.getDescription());
        holder.time.setText(bean.getCreateTime());
        // Only the exact string "success" gives the success label; every other value, including
        // other letter cases, gives the failure label.
        if (bean.getResultX().equals("success")){
            holder.state.setText("成功");
        }else {
            holder.state.setText("失败");
        }
        // Only an empty action, USER_LOGIN and SAVE_SEAL_PICTURE set an icon background here; any
        // other action shows the layout's gfa_log_sign, also in a recycled row.
        holder.image.setBackground(mContext.getResources().getDrawable(R.drawable.gfa_log_sign));
        if (bean.getRequestAction().equals("")){
            holder.image.setBackground(mContext.getResources().getDrawable(R.drawable.gfa_log_sign));
        }
        // The action values checked here differ, so at most one of these branches replaces the
        // default icon.
        if (bean.getRequestAction().equals("USER_LOGIN")){
            holder.image.setBackground(mContext.getResources().getDrawable(R.drawable.gfa_log_password));
        }
        if (bean.getRequestAction().equals("SAVE_SEAL_PICTURE")){
            holder.image.setBackground(mContext.getResources().getDrawable(R.drawable.gfa_log_seal));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds a row's views so that each bind skips the findViewById lookups.
     */
    class  ViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView time;
        TextView state;
        ImageView image;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_log_name);
            time = itemView.findViewById(R.id.item_log_time);
            state = itemView.findViewById(R.id.item_log_state);
            image = itemView.findViewById(R.id.item_log_image);
        }
    }
}
