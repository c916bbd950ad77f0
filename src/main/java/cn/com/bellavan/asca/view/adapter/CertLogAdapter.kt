/*
 * Lists plain strings, which the callback receives as file names, in the same item_admin card
 * layout as the certificate list. The date and serial views are hidden so only the name text
 * shows. A tap passes the string at the bound position to the OnItemClick callback.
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

class CertLogAdapter(var context: Context, var list: MutableList<String>, private var onItemClick: OnItemClick) :
    RecyclerView.Adapter<CertLogAdapter.ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemAdminItem?.setOnClickListener {
            onItemClick.item(list[position])
        }
        // Nothing in this adapter makes these two views visible again, so every card, recycled or
        // not, shows only the name.
        holder.date?.visibility = View.GONE
        holder.name?.text = list[position]
        holder.sn?.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface OnItemClick {
        fun item(fileName: String)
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
