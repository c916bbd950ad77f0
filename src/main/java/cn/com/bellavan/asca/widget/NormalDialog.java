/*
 * A dialog with a title, commit and cancel buttons, and a container for content the caller
 * supplies. The window is full width. Clicks on commit and cancel are passed to an
 * OnCommitListener set through setCommitListener. The dialog does not dismiss itself, so the
 * listener decides what happens.
 */
package cn.com.bellavan.asca.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.bellavan.asca.R;

public class NormalDialog extends Dialog implements View.OnClickListener {
    TextView mCommitButton, mCancelButton;
    OnCommitListener mOnCommitListener;
    TextView mTitle;
    LinearLayout mViewContainer;

    /**
     * Only this constructor sets the content view and looks up the views. The other two leave
     * every view field null, so addView and the text setters need this one.
     */
    public NormalDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_normal);
        mTitle = findViewById(R.id.dialog_normal_title);
        mCommitButton = findViewById(R.id.dialog_normal_commit);
        mCancelButton = findViewById(R.id.dialog_normal_cancel);
        mViewContainer = findViewById(R.id.dialog_normal_container);
        // The window fills the width and wraps its content height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        regListener(R.id.dialog_normal_commit);
        regListener(R.id.dialog_normal_cancel);
        // The title is registered too, but onClick ignores its id, so tapping it does nothing.
        regListener(R.id.dialog_normal_title);

    }

    public NormalDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NormalDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void addView(int layoutId) {
        // Clearing first makes each call replace the container's content rather than add to it.
        mViewContainer.removeAllViews();
        // Passing the container as root attaches the inflated layout to it.
        LayoutInflater.from(getContext()).inflate(layoutId, mViewContainer);

    }

    public void addView(View v) {
        mViewContainer.removeAllViews();
        mViewContainer.addView(v);
    }

    /**
     * With a String argument this overload is chosen over Dialog.setTitle(CharSequence), so it
     * sets the custom title view, not the window title.
     */
    public void setTitle(String title) {
        // The check keeps the call harmless on dialogs built with the other constructors.
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    public void regListener(int id) {
        // An id not in the layout is skipped without error.
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (R.id.dialog_normal_commit == view.getId()) {
            // With no listener set, commit and cancel clicks do nothing.
            if (mOnCommitListener != null) {
                mOnCommitListener.commit();
            }
        } else if (R.id.dialog_normal_cancel == view.getId()) {
            if (mOnCommitListener != null) {
                mOnCommitListener.cancel();
            }
        }
    }

    public void setCommitText(String commit) {
        mCommitButton.setText(commit);
    }

    public void setCancelText(String cancel) {
        mCancelButton.setText(cancel);
    }

    public void setCommitListener(OnCommitListener onCommitListener) {
        mOnCommitListener = onCommitListener;
    }

    public interface OnCommitListener {
        void commit();

        void cancel();
    }
}
