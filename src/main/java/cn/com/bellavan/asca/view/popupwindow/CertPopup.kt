/*
 * Shows a certificate request in a sliding popup and reports whether the user confirms or cancels
 * through OnCertClick. The base class builds the view through getPopupView, then the init block
 * stores the callback and binds both buttons. After that, a caller fills in the content with
 * initResult.
 */
package cn.com.bellavan.asca.view.popupwindow

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.bean.RaBean
import cn.com.bellavan.asca.widget.basepopup.BasePopupWindow

class CertPopup(context: Activity, onCertClick: OnCertClick) : BasePopupWindow(context),
    View.OnClickListener {
    private var mCancel: TextView? = null
    private var ok: TextView? = null
    private var result: RaBean.RaData? = null

    // Called by the base class while it is being constructed, before bindEvent() runs
    override fun getPopupView(): View? {
        val root =
            LayoutInflater.from(mContext).inflate(R.layout.popup_cert, null)
        popupView = root
        return root
    }

    override fun getAnimaView(): View? {
        return popupView!!.findViewById(R.id.popup_cert_anim)
    }

    override fun getClickToDismissView(): View? {
        return popupView!!.findViewById(R.id.popup_cert_dismiss)
    }

    /**
     * Fills in the type label, company name and credit code from the request and sets the confirm
     * button's text. A requestType of "1" or "4" gives 下载, and "2" or "3" gives 更新; any other
     * value leaves the type label and button text as the layout set them. This needs bindEvent to
     * have run first, because it writes through ok.
     */
    fun initResult(result: RaBean.RaData) {
        this.result = result
        if (result.requestType.equals("1")) {
            popupView!!.findViewById<TextView>(R.id.popup_cert_type).text = "新办证书"
            ok!!.text = "下载"
        } else if (result.requestType.equals("2")) {
            popupView!!.findViewById<TextView>(R.id.popup_cert_type).text = "证书变更"
            ok!!.text = "更新"
        } else if (result.requestType.equals("3")) {
            popupView!!.findViewById<TextView>(R.id.popup_cert_type).text = "证书续签"
            ok!!.text = "更新"
        } else if (result.requestType.equals("4")) {
            popupView!!.findViewById<TextView>(R.id.popup_cert_type).text = "补办证书"
            ok!!.text = "下载"
        }
        popupView!!.findViewById<TextView>(R.id.popup_cert_company).text =
            result.corpName
        popupView!!.findViewById<TextView>(R.id.popup_cert_code).text =
            result.creditCode
    }

    private var onCertClick: OnCertClick? = null
    private var popupView: View? = null
    private fun bindEvent() {
        mCancel = popupView!!.findViewById(R.id.popup_cert_cancel)
        ok = popupView!!.findViewById(R.id.popup_cert_ok)
        mCancel!!.setOnClickListener(this)
        ok!!.setOnClickListener(this)
    }

    override fun getShowAnimation(): Animation {
        return getTranslateAnimation(500, 0, 300)
    }

    /**
     * Cancel and confirm only forward to the callback and do not dismiss the popup. Confirm passes
     * the stored request, so it fails if initResult was never called.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.popup_cert_cancel -> {
                onCertClick!!.cancel()
            }

            R.id.popup_cert_ok -> {
                onCertClick!!.ok(result!!)
            }
        }
    }

    interface OnCertClick {
        fun ok(result: RaBean.RaData)
        fun cancel()
    }

    init {
        this.onCertClick = onCertClick
        bindEvent()
    }
}
