/*
 * Shows a fixed message in a sliding popup that closes itself when its single button is pressed.
 * The message is taken at construction and placed into the description view during init, and this
 * class offers no way to change it afterwards.
 */
package cn.com.bellavan.asca.view.popupwindow

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.widget.basepopup.BasePopupWindow

class MsgPopup(context: Activity, msg: String) : BasePopupWindow(context), View.OnClickListener {
    // Called by the base class while it is being constructed, before bindEvent() runs
    override fun getPopupView(): View? {
        val root =
            LayoutInflater.from(mContext).inflate(R.layout.popup_msg, null)
        popupView = root
        return root
    }

    override fun getAnimaView(): View? {
        return popupView!!.findViewById(R.id.popup_msg_anim)
    }

    override fun getClickToDismissView(): View? {
        return popupView!!.findViewById(R.id.popup_msg_dismiss)
    }

    private var msg: String? = null
    private var desc: TextView? = null
    private var ok: TextView? = null
    private var popupView: View? = null
    private fun bindEvent() {
        ok = popupView!!.findViewById(R.id.popup_msg_ok)
        desc = popupView!!.findViewById(R.id.popup_msg_desc)
        desc!!.text = msg
        ok!!.setOnClickListener(this)
    }

    override fun getShowAnimation(): Animation {
        return getTranslateAnimation(500, 0, 300)
    }

    /**
     * Unlike the other popups here, this one dismisses itself instead of calling back.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.popup_msg_ok -> {
                dismiss()
            }
        }
    }

    /**
     * msg must be assigned before bindEvent runs, because bindEvent copies it into the description
     * view. Reversing these two lines would leave the message blank.
     */
    init {
        this.msg = msg
        bindEvent()
    }
}
