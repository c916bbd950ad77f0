/*
 * Shows the entries of one local log file as a list and can upload that file to the server.
 * startLogMsg passes the file name as an extra. onCreate reads the file from the external app
 * directory, wraps its comma-separated JSON objects into an array, maps each one to a LogFileBean
 * and hands the list to LogMsgAdapter. Tapping the upload button reads the same file as bytes,
 * Base64-encodes it and passes it to upLoadFile. upLoadFile builds a signed JSON request, posts it
 * through RetrofitService and reports the outcome in a toast while a loading dialog is shown.
 */
package cn.com.bellavan.asca.view.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.api.Constants
import cn.com.bellavan.asca.api.RetrofitHelper
import cn.com.bellavan.asca.api.RetrofitService
import cn.com.bellavan.asca.base.BaseActivity
import cn.com.bellavan.asca.bean.LogFileBean
import cn.com.bellavan.asca.bean.Result
import cn.com.bellavan.asca.utils.AppManagerUtil
import cn.com.bellavan.asca.utils.FileIOUtils
import cn.com.bellavan.asca.utils.FileUtil
import cn.com.bellavan.asca.utils.LoadingUtils
import cn.com.bellavan.asca.utils.SPUtil
import cn.com.bellavan.asca.view.adapter.LogMsgAdapter

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import okhttp3.RequestBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LogMsgActivity : BaseActivity(), View.OnClickListener {
    override fun provideContentViewId(): Int {
        return R.layout.activity_log_msg
    }

    companion object {
        const val LOG_NAME = "LOG_NAME"
        /**
         * name is a file name relative to FileUtil.getExternalAppPath, not a full path; onCreate
         * and the upload both join it to that directory.
         */
        fun startLogMsg(context: Context, name: String) {
            val intent = Intent()
            intent.putExtra(LOG_NAME, name)
            intent.setClass(context, LogMsgActivity::class.java)
            context.startActivity(intent);
        }
    }


    private var fileName: String = ""
    private var msgRecycler: RecyclerView? = null
    private var textHeadTitle: TextView? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    private var mList: ArrayList<LogFileBean>? = null
    private var adapter: LogMsgAdapter? = null
    /**
     * Taken from the RetrofitHelper singleton when the activity object is constructed, before
     * onCreate runs.
     */
    private val service: RetrofitService = RetrofitHelper.getInstance().server
    private var dialog : Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion throws if the activity was started without the LOG_NAME extra.
        fileName = intent.getStringExtra(LOG_NAME)!!
        textHeadTitle = findViewById(R.id.textHeadTitle)
        msgRecycler = findViewById(R.id.log_msg_recycler)
        findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        findViewById<TextView>(R.id.logMsgBtn).setOnClickListener(this)
        textHeadTitle!!.text = fileName

        val context = this.baseContext
        mLinearLayoutManager = LinearLayoutManager(context)
        mLinearLayoutManager!!.orientation = LinearLayoutManager.VERTICAL
        msgRecycler!!.layoutManager = mLinearLayoutManager
        mList = ArrayList()
        val dirPath = FileUtil.getExternalAppPath(context)
        // The same path is rebuilt with File.separator for the upload; on Android both give a
        // slash between directory and name.
        val msg = FileIOUtils.readFile2String(dirPath + "/" + fileName, "utf-8")

        // the log file holds comma-terminated JSON objects; drop the trailing comma and wrap as an array
        val json = msg.trim().dropLast(1)
        // Example: a file holding {"a":1},{"a":2}, is trimmed, loses its last comma, and parses as
        // [{"a":1},{"a":2}]. An empty or blank file gives [] and so an empty list.
        val jsonArray = JsonParser().parse("[${json}]").asJsonArray
        val gson = Gson()
        // Each array element is decoded on its own into a LogFileBean, keeping the file's order in
        // mList.
        for (element in jsonArray) {
            val log = gson.fromJson(element, LogFileBean::class.java)
            mList!!.add(log)
        }
        adapter = LogMsgAdapter(this, mList!!)
        msgRecycler!!.adapter = adapter
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnBack -> {
                AppManagerUtil.getAppManagerUtil().finishActivity()
            }
            R.id.logMsgBtn -> {
                val externalAppPath = FileUtil.getExternalAppPath(baseContext)

                // Base64.DEFAULT wraps the output with line breaks; Gson escapes them when the map
                // is serialised, so they travel inside the JSON string.
                val logFileBase64 = Base64.encodeToString(
                    FileIOUtils.readFile2BytesByStream(File("$externalAppPath${File.separator}$fileName")),
                    Base64.DEFAULT
                )

                upLoadFile(logFileBase64)
            }
        }
    }

    private fun upLoadFile(logFileBase64: String) {
        // The dialog stays open until onCompleted or onError closes it; onNext only shows a toast.
        dialog = LoadingUtils.createLoadingDialog(this, "上传中...")


        val map: HashMap<String, Any> =
            HashMap()

        val user: String = SPUtil.getInstance().getString(SPUtil.GFA_USER, "")
        map["name"] = user
        map["fileSuffix"] = "txt"
        map["logFileBase64"] = logFileBase64

        // The DIGEST header is computed from this exact params string with the secret appended,
        // and the same string is sent as the body, so both must come from one serialisation.
        val params = Gson().toJson(map)
        val headers = HashMap<String?, String?>()

        headers["Content-Type"] = "application/json"
        headers["REQUEST_ACTION"] = "APP_USER_LOG_FILE_UPLOAD"
        headers["APP_KEY"] = "YOUR_APP_KEY"
        val sign = RetrofitHelper.generateSignature(params + "YOUR_APP_SECRET").trim()
        headers["DIGEST"] = sign
        val body = RequestBody.create(Constants.POST_TYPE, params)


        // Subscription runs on a new thread; because the last observeOn wins, onNext, onError and
        // onCompleted all run on the main thread, where toasts and the dialog can be touched.
        service.post(
            headers, body
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Result> {
                override fun onCompleted() {
                    LoadingUtils.closeDialog(dialog)
                }

                override fun onError(e: Throwable) {
                    LoadingUtils.closeDialog(dialog)
                    Toast.makeText(this@LogMsgActivity, e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onNext(result: Result) {
                    // Only the literal "success" in result.result.result counts as success; any
                    // other value shows errorMsg instead.
                    if (result.result.result == "success"){
                        Toast.makeText(
                            this@LogMsgActivity,
                            "上传成功",
                            Toast.LENGTH_SHORT
                        ).show()

                    }else{
                        Toast.makeText(
                            this@LogMsgActivity,
                            result.result.errorMsg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }
}
