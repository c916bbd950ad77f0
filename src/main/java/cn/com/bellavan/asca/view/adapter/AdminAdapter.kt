/*
 * Shows X509 certificates as cards and reports the tapped certificate to the OnItemClick callback
 * supplied by the caller. onCreateViewHolder inflates the item_admin card and ViewHolder looks up
 * its views once; onBindViewHolder then fills in the validity range, a hex serial number and a
 * name cut from the subject DN.
 */
package cn.com.bellavan.asca.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.utils.DateUtils
import java.security.cert.X509Certificate

class AdminAdapter(var context: Context, var list: List<X509Certificate>, private var onItemClick: OnItemClick) :
    RecyclerView.Adapter<AdminAdapter.ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is set again on every bind, so a recycled card always reports the
        // certificate at the position it was last bound to.
        holder.itemAdminItem?.setOnClickListener {
            onItemClick.item(list[position])
        }
        val certEntry = list[position]
        Log.e("certEntry",certEntry.subjectDN.toString())
        //显示持有时间
        holder.date?.let {
            it.text = DateUtils.dateToString(certEntry.notBefore) + " 至 " + DateUtils.dateToString(certEntry.notAfter)
        }

        holder.sn?.let {
            // The serial is shown as uppercase hexadecimal; for example, 255 becomes FF.
            it.text = "序列号：" + certEntry.serialNumber.toString(16).uppercase()
        }
        holder.name?.let {
            // Takes the last comma-separated part of the subject DN string and drops its first
            // three characters, so a DN string ending in ",CN=Admin1" shows Admin1.
            val split = certEntry.subjectDN.toString().split(",")
            it.text = split.reversed()[0].drop(3)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface OnItemClick {
        fun item(certEntry: X509Certificate)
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
