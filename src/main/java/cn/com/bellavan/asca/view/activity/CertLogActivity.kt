/*
 * Lists the .txt files found in the app's external directory and lets the user tap one to open
 * LogMsgActivity with its name. onCreate scans the directory once, builds the name list, hands it
 * to CertLogAdapter and then shows either the list or the empty-state layout. Nothing refreshes
 * the list after onCreate, so files added later appear only when the screen is started again.
 */
package cn.com.bellavan.asca.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.base.BaseActivity
import cn.com.bellavan.asca.utils.AppManagerUtil
import cn.com.bellavan.asca.utils.FileUtil
import cn.com.bellavan.asca.view.adapter.CertLogAdapter

import java.io.File

/**
 * 证书日志页面(上传)
 * */
class CertLogActivity : BaseActivity(), View.OnClickListener {
    private var textHeadTitle: TextView? = null
    private var certLogNone: LinearLayout? = null

    private var fileRecycler: RecyclerView? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    private var mAdapter: CertLogAdapter? = null
    private var mList: ArrayList<String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textHeadTitle = findViewById(R.id.textHeadTitle)
        fileRecycler = findViewById(R.id.cert_log_recycler)
        certLogNone = findViewById(R.id.certLogNone)
        findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        textHeadTitle!!.text = "证书日志上传"
        mLinearLayoutManager = LinearLayoutManager(baseContext)
        mLinearLayoutManager!!.orientation = RecyclerView.VERTICAL
        fileRecycler!!.layoutManager = mLinearLayoutManager
        mList = ArrayList()
        val dirPath = FileUtil.getExternalAppPath(baseContext)
        // listFiles() returns null when the directory is missing or unreadable
        val files = File(dirPath).listFiles()
        if (files != null) {
            // Only plain files whose names contain ".txt" anywhere are kept, so "a.txt.bak" is
            // also listed, while subdirectories are skipped.
            for (index in files.indices) {
                if (!files[index].isDirectory) {
                    if (files[index].name.contains(".txt")) {
                        // Kotlin's split with a String delimiter matches it literally, not as a
                        // regex. The part kept is the text before the first backslash-dot pair,
                        // which for an ordinary name like "a.txt" is the whole name.
                        mList?.add(files[index].name.split("\\.").toTypedArray()[0])
                    }
                }
            }
        }
        // The adapter gets the same list instance, and an item click passes that item's stored
        // name to LogMsgActivity.
        mAdapter = CertLogAdapter(this, mList!!, object : CertLogAdapter.OnItemClick {
            override fun item(fileName: String) {
                LogMsgActivity.startLogMsg(this@CertLogActivity, fileName)
            }
        })
        fileRecycler?.adapter = mAdapter
        // An empty list, including when listFiles returned null, hides the recycler and shows
        // certLogNone instead.
        if (mList!!.isEmpty()) {
            certLogNone!!.visibility = View.VISIBLE
            fileRecycler!!.visibility = View.GONE
        } else {
            certLogNone!!.visibility = View.GONE
            fileRecycler!!.visibility = View.VISIBLE
        }
    }

    companion object {
        fun startCertLog(context: Context) {
            val intent = Intent()
            intent.setClass(context,CertLogActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun provideContentViewId(): Int {
        return R.layout.activity_cert_log
    }

    override fun onClick(v: View?) {
        // v!! throws for a null view; only the back button does anything.
        when (v!!.id) {
            R.id.btnBack -> AppManagerUtil.getAppManagerUtil().finishActivity()
            else -> {}
        }
    }
}
