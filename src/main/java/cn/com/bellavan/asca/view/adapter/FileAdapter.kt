/*
 * Lists LogFileBean entries in the item_admin card layout, showing each entry's name and
 * createTime and hiding the serial view. A tap hands the bean at the bound position to the
 * OnItemClick callback given to the constructor.
 */
package cn.com.bellavan.asca.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.bean.LogFileBean

class FileAdapter(var context: Context, var list: List<LogFileBean>, private var onItemClick: OnItemClick) :
    RecyclerView.Adapter<FileAdapter.ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rebinding replaces the listener, so the reported bean follows the holder's latest
        // position.
        holder.itemAdminItem?.setOnClickListener {
            onItemClick.item(list[position])
        }
        // createTime goes into the date view as it stands, with no formatting.
        holder.date?.text = list[position].createTime
        holder.name?.text = list[position].name
        // The shared card layout has a serial slot that this list leaves unused, so it is hidden
        // on each bind.
        holder.sn?.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface OnItemClick {
        fun item(logFileBean: LogFileBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(context).inflate(R.layout.item_admin, parent, false)
        return ViewHolder(mView)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.itemAdminName)
        var date: TextView? = itemView.findViewById(R.id.itemAdminDate)
        var sn: TextView? = itemView.findViewById(R.id.itemAdminSN)
        var itemAdminItem: CardView? = itemView.findViewById(R.id.itemAdminItem)
    }
}
