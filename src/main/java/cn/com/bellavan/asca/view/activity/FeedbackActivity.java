/*
 * Lets the user type feedback and sends it, with the stored user name, as a signed JSON request
 * under the UPLOAD_APP_ERROR action. A TextWatcher keeps a character counter in the form "n/500"
 * up to date. Tapping submit checks for empty input, starts the request, and closes the screen at
 * once. Toasts from the request observer report the outcome.
 */
package cn.com.bellavan.asca.view.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.api.RetrofitHelper;
import cn.com.bellavan.asca.api.RetrofitService;
import cn.com.bellavan.asca.base.BaseActivity;
import cn.com.bellavan.asca.bean.Result;
import cn.com.bellavan.asca.utils.LoadingUtils;
import cn.com.bellavan.asca.utils.SPUtil;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedbackEdit;
    private TextView feedbackText;
    private TextView textHeadTitle;
    /**
     * Built once per instance from the RetrofitHelper singleton.
     */
    private RetrofitService service = RetrofitHelper.getInstance().getServer();
    /**
     * Holds the loading dialog so the observer can close it after either completion or error.
     */
    private Dialog dialog;

    public static void startFeedback(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * Gives BaseActivity the layout for this screen.
     */
    @Override
    protected int provideContentViewId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textHeadTitle = findViewById(R.id.textHeadTitle);
        feedbackEdit = findViewById(R.id.feedback_edit);
        feedbackText = findViewById(R.id.feedback_text);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.feedback_btn).setOnClickListener(this);

        textHeadTitle.setText("意见反馈");
        // Only onTextChanged does any work; the other two callbacks are required by the interface.
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 500, so typing "abc" shows "3/500". The counter
                // does not limit input by itself.
                feedbackText.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.feedback_btn:
                // TextUtils.isEmpty checks only for null or zero length, so input made only of
                // spaces passes and is sent.
                if (TextUtils.isEmpty(feedbackEdit.getText().toString())) {
                    Toast.makeText(FeedbackActivity.this, "请输入您要提交的意见", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The screen closes right after the request starts and does not wait for the
                // response; the outcome is reported only through toasts.
                uploadCertMsg(feedbackEdit.getText().toString());
                finish();
                break;
        }
    }

    /**
     * Sends the feedback under the UPLOAD_APP_ERROR action and shows a loading dialog until the
     * stream completes or fails.
     */
    private void uploadCertMsg(String content) {
        dialog = LoadingUtils.createLoadingDialog(FeedbackActivity.this, "反馈中...");
        Map<String, String> map = new HashMap<>();
        map.put("name", SPUtil.getInstance().getString(SPUtil.GFA_USER, ""));
        map.put("content", content);
        String json = new Gson().toJson(map);
        HashMap<String, String> mapHeader = new HashMap<>();
        mapHeader.put("Content-Type", "application/json");
        mapHeader.put("REQUEST_ACTION", "UPLOAD_APP_ERROR");
        mapHeader.put("APP_KEY", "YOUR_APP_KEY");
        // The signature is computed over the exact json string used as the body below, so they
        // must stay the same.
        mapHeader.put("DIGEST", RetrofitHelper.generateSignature(json + "YOUR_APP_SECRET").trim());
        RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
        // Callbacks arrive on the main thread because of the last observeOn, so the toasts can be
        // shown directly.
        service.post(mapHeader, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        LoadingUtils.closeDialog(dialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingUtils.closeDialog(dialog);
                        e.printStackTrace();
                        Toast.makeText(FeedbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        // A value other than "success" shows the server's error message instead of
                        // the thank-you toast.
                        if (result.getResult().getResult().equals("success")) {
                            Toast.makeText(FeedbackActivity.this, "收到您的反馈，我们会加急处理", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FeedbackActivity.this, result.getResult().getErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
