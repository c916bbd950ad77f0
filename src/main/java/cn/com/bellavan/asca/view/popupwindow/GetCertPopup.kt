/*
 * Shows the details of an obtained certificate in a sliding popup whose single confirm button
 * reports to OnCertClick. The init block stores the callback and binds the button, after which
 * initCertMsg fills in the company name, serial number and code.
 */
package cn.com.bellavan.asca.view.popupwindow

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.widget.basepopup.BasePopupWindow

class GetCertPopup(context: Activity, onCertClick: OnCertClick) : BasePopupWindow(context),
    View.OnClickListener {
    // Called by the base class while it is being constructed, before bindEvent() runs
    override fun getPopupView(): View? {
        val root =
            LayoutInflater.from(mContext).inflate(R.layout.popup_get_cert, null)
        popupView = root
        return root
    }

    override fun getAnimaView(): View? {
        return popupView!!.findViewById(R.id.popup_get_cert_anim)
    }

    override fun getClickToDismissView(): View? {
        return popupView!!.findViewById(R.id.popup_get_cert_dismiss)
    }

    @SuppressLint("SetTextI18n")
    fun initCertMsg(name: String, dn: String, code: String) {
        popupView!!.findViewById<TextView>(R.id.popup_get_cert_company).text = name
        popupView!!.findViewById<TextView>(R.id.popup_get_cert_dn).text = "证书序列号：$dn"
        popupView!!.findViewById<TextView>(R.id.popup_get_cert_code).text = code
    }

    private var ok: TextView? = null
    private var onCertClick: OnCertClick? = null
    private var popupView: View? = null
    private fun bindEvent() {
        ok = popupView!!.findViewById(R.id.popup_get_cert_ok)
        ok!!.setOnClickListener(this)
    }

    override fun getShowAnimation(): Animation {
        return getTranslateAnimation(500, 0, 300)
    }

    /**
     * Only forwards the click to the callback, so the popup stays open until the callback owner
     * closes it.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.popup_get_cert_ok -> {
                onCertClick!!.ok()
            }
        }
    }

    interface OnCertClick {
        fun ok()
    }

    init {
        this.onCertClick = onCertClick
        bindEvent()
    }
}
