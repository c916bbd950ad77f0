/*
 * Shows a popup that offers an enterprise choice, a private choice and a close button. The
 * constructor runs the superclass constructor first and then bindEvent. bindEvent wires the three
 * buttons only if getPopupView has already inflated popupView. After a choice is reported to the
 * OnChooseClickListener, the popup dismisses itself.
 */
package cn.com.bellavan.asca.view.popupwindow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.widget.basepopup.BasePopupWindow;

public class UserPopup extends BasePopupWindow implements View.OnClickListener {

    OnChooseClickListener onChooseClickListener;
    private View popupView;

    public UserPopup(Activity context, OnChooseClickListener onChooseClickListener) {
        super(context);
        this.onChooseClickListener = onChooseClickListener;
        bindEvent();
    }

    private void bindEvent() {
        // If popupView is still null here, no button gets a listener.
        if (popupView != null) {
            popupView.findViewById(R.id.popup_user_enterprise).setOnClickListener(this);
            popupView.findViewById(R.id.popup_user_private).setOnClickListener(this);
            popupView.findViewById(R.id.popup_user_close).setOnClickListener(this);
        }
    }

    @Override
    protected Animation getShowAnimation() {
        return getTranslateAnimation(500, 0, 300);
    }

    @Override
    protected View getClickToDismissView() {
        // Relies on getPopupView having set popupView; it would throw if called first.
        return popupView.findViewById(R.id.popup_user_dismiss);

    }

    @Override
    public View getPopupView() {
        // Inflates with no parent, and each call replaces popupView with a new view.
        popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_user, null);
        return popupView;
    }

    @Override
    public View getAnimaView() {
        return popupView.findViewById(R.id.popup_user_anim);
    }

    @Override
    public void onClick(View view) {
        // The listener is told before dismiss, and close only dismisses. The listener must be
        // non-null for the two choice buttons.
        switch (view.getId()) {
            case R.id.popup_user_close:
                dismiss();
                break;
            case R.id.popup_user_enterprise:
                onChooseClickListener.onEnterprise(view);
                dismiss();
                break;
            case R.id.popup_user_private:
                onChooseClickListener.onUser(view);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnChooseClickListener {
        void onEnterprise(View v);

        void onUser(View v);
    }
}
