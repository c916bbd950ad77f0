/*
 * Shows the current user's operation history in a vertical RecyclerView. onCreate binds the views
 * and calls initView, which sets the title and layout manager before byLog fetches the history.
 * The request sends the stored user name and the device id as signed JSON. On success a LogAdapter
 * is built from the returned list and attached; on failure a toast shows the error and the list
 * stays empty.
 */
package cn.com.bellavan.asca.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.api.RetrofitHelper;
import cn.com.bellavan.asca.api.RetrofitService;
import cn.com.bellavan.asca.base.BaseActivity;
import cn.com.bellavan.asca.bean.LogBean;
import cn.com.bellavan.asca.utils.AppManagerUtil;
import cn.com.bellavan.asca.utils.PhoneUtil;
import cn.com.bellavan.asca.utils.SPUtil;
import cn.com.bellavan.asca.view.adapter.LogAdapter;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LogActivity extends BaseActivity implements View.OnClickListener {

    private TextView textHeadTitle;
    private RecyclerView logRecycler;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Rebuilt each time byLog succeeds, wrapping the list from that response.
     */
    private LogAdapter mAdapter;
    private List<LogBean.OperationHistoryBean> mList;
    /**
     * Built once per instance from the RetrofitHelper singleton; used only by byLog.
     */
    private RetrofitService service = RetrofitHelper.getInstance().getServer();

    public static void startLog(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LogActivity.class);
        context.startActivity(intent);
    }

    /**
     * Gives BaseActivity the layout for this screen.
     */
    @Override
    protected int provideContentViewId() {
        return R.layout.activity_log;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textHeadTitle = findViewById(R.id.textHeadTitle);
        logRecycler = findViewById(R.id.log_recycler);

        findViewById(R.id.btnBack).setOnClickListener(this);

        initView();
    }

    private void initView() {
        textHeadTitle.setText("日志");

        // The layout manager is set before any adapter exists, so the list can draw as soon as
        // byLog attaches one.
        mLinearLayoutManager = new LinearLayoutManager(getBaseContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        logRecycler.setLayoutManager(mLinearLayoutManager);
        byLog();
    }

    /**
     * Builds the body from the stored user name (empty if missing) and the PhoneUtil device id.
     * The DIGEST header is computed over that exact json string. Each call that succeeds replaces
     * the adapter and list.
     */
    public void byLog() {
        Map<String, String> map = new HashMap<>();
        map.put("name", SPUtil.getInstance().getString(SPUtil.GFA_USER, ""));
        map.put("deviceId", PhoneUtil.getDeviceId(getApplicationContext()));
        String json = new Gson().toJson(map);
        HashMap<String, String> mapHeader = new HashMap<>();
        mapHeader.put("Content-Type", "application/json");
        mapHeader.put("REQUEST_ACTION", "SEARCH_USER_OPERATION_HISTORY");
        mapHeader.put("APP_KEY", "YOUR_APP_KEY");
        mapHeader.put("DIGEST", RetrofitHelper.generateSignature(json + "YOUR_APP_SECRET").trim());
        RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
        // Callbacks are delivered on the main thread because of the last observeOn, so views can
        // be updated directly.
        service.log(mapHeader, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LogBean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The list stays empty; the error is shown.
                        e.printStackTrace();
                        Toast.makeText(LogActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(LogBean bean) {
                        // Only a nested result of "success" loads the list; any other value shows
                        // the server's error message.
                        if (bean.getResult().getResult().equals("success")) {
                            mList = bean.getOperationHistory();
                            mAdapter = new LogAdapter(LogActivity.this, mList);
                            logRecycler.setAdapter(mAdapter);
                        } else {
                            Toast.makeText(LogActivity.this, bean.getResult().getErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Back is handled through AppManagerUtil rather than by calling finish directly.
        if (v.getId() == R.id.btnBack)
            AppManagerUtil.getAppManagerUtil().finishActivity();
    }
}
