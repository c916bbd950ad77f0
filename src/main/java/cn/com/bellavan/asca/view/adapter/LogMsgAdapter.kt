/*
 * Renders LogFileBean records as read-only rows from the item_log_msg layout, with no click
 * handling. Each of four fields (name, code, createTime and message) has its own text view with a
 * fixed label prefix. A view is shown only when its field is non-empty.
 */
package cn.com.bellavan.asca.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.bean.LogFileBean

class LogMsgAdapter(var context: Context, var list: List<LogFileBean>) :
    RecyclerView.Adapter<LogMsgAdapter.ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // TextUtils.isEmpty is true for both null and an empty string, so either one hides the
        // row. The else branch sets VISIBLE explicitly because a recycled holder may have been
        // hidden by an earlier empty item.
        if (TextUtils.isEmpty(list[position].name)){
            holder.name?.visibility = View.GONE
        }else{
            holder.name?.visibility = View.VISIBLE
            holder.name?.text = "公司名称：" + list[position].name
        }

        if (TextUtils.isEmpty(list[position].code)){
            holder.code?.visibility = View.GONE
        }else{
            holder.code?.visibility = View.VISIBLE
            holder.code?.text = "企业代码：" + list[position].code
        }

        if (TextUtils.isEmpty(list[position].createTime)){
            holder.time?.visibility = View.GONE
        }else{
            holder.time?.visibility = View.VISIBLE
            holder.time?.text = "操作时间：" + list[position].createTime
        }
        // The message follows the same rule. For example, an entry with only name and message set
        // shows just those two lines.
        if (TextUtils.isEmpty(list[position].message)){
            holder.txt?.visibility = View.GONE
        }else{
            holder.txt?.visibility = View.VISIBLE
            holder.txt?.text = "内容描述：" + list[position].message
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(context).inflate(R.layout.item_log_msg, parent, false)
        return ViewHolder(mView)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.item_log_msg_name)
        var code: TextView? = itemView.findViewById(R.id.item_log_msg_code)
        var time: TextView? = itemView.findViewById(R.id.item_log_msg_time)
        var txt: TextView? = itemView.findViewById(R.id.item_log_msg_txt)
    }
}
