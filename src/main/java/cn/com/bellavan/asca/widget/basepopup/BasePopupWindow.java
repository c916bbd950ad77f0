package cn.com.bellavan.asca.widget.basepopup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

/**
 * Full-screen popup over an Activity. The constructor asks the subclass for its view through
 * getPopupView() (once, before the subclass's own constructor body runs), wraps it in a focusable
 * PopupWindow and makes getClickToDismissView(), when there is one, close the popup on click.
 * showPopupWindow() shows it over the activity and plays getShowAnimation() on getAnimaView().
 */
public abstract class BasePopupWindow {
    protected Activity mContext;
    private final PopupWindow mPopupWindow;

    public BasePopupWindow(Activity context) {
        mContext = context;
        View popupView = getPopupView();
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background is what lets touches outside the content and the back key dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(v -> dismiss());
        }
    }

    /**
     * The popup's whole content. Called once, from the constructor.
     */
    public abstract View getPopupView();

    /**
     * The part of the content that the show animation moves.
     */
    public abstract View getAnimaView();

    /**
     * A view (usually the dimmed area around the content) that closes the popup when clicked, or
     * null for none. Called from the constructor, right after getPopupView().
     */
    protected abstract View getClickToDismissView();

    protected abstract Animation getShowAnimation();

    /**
     * A vertical slide from start px to end px, e.g. (500, 0, 300) slides up 500 px in 300 ms.
     */
    protected Animation getTranslateAnimation(int start, int end, int durationMillis) {
        Animation animation = new TranslateAnimation(0, 0, start, end);
        animation.setDuration(durationMillis);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Shows the popup over the activity's window, anchored at the bottom, then starts the show
     * animation when both the animation and its view exist. Does nothing while already showing
     * or once the activity is finishing.
     */
    public void showPopupWindow() {
        if (mPopupWindow.isShowing() || mContext.isFinishing()) {
            return;
        }
        View anchor = mContext.getWindow().getDecorView();
        mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        Animation animation = getShowAnimation();
        View animaView = getAnimaView();
        if (animation != null && animaView != null) {
            animaView.startAnimation(animation);
        }
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
