/*
 * Hosts a certificate screen with two tabs that swap fragments in the adminFrag container: a
 * download tab showing RequestFragment and a list tab showing AdminFragment. onCreate wires the
 * click listeners and posts message 1 to the handler, which loads the download tab as the first
 * fragment. Tab clicks recolor both tabs, change the header title and replace the fragment, while
 * the log entry opens CertLogActivity. The companion starter launches the screen only when
 * PermissionUtil reports the storage and camera permissions as available.
 */
package cn.com.bellavan.asca.view.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.base.BaseActivity
import cn.com.bellavan.asca.utils.AppManagerUtil
import cn.com.bellavan.asca.utils.PermissionUtil
import cn.com.bellavan.asca.view.fragment.AdminFragment
import cn.com.bellavan.asca.view.fragment.RequestFragment

class AdminActivity : BaseActivity(), View.OnClickListener {
    private var adminRequest: TextView? = null
    private var adminInfo: TextView? = null
    private var adminLogMsg: TextView? = null
    private var titleTextView: TextView? = null

    override fun provideContentViewId(): Int = R.layout.activity_admin

    /**
     * Created with the constructing thread's looper, so messages run on that thread. What 1 loads
     * the download fragment, and what 2 shows msg.obj as a long toast, so msg.obj must then be a
     * String or the cast throws.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    replaceFragment(RequestFragment())
                }
                2 -> {
                    Toast.makeText(this@AdminActivity, msg.obj as String, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        adminRequest = findViewById(R.id.adminRequest)
        adminInfo = findViewById(R.id.adminInfo)
        titleTextView = findViewById(R.id.textHeadTitle)
        adminLogMsg = findViewById(R.id.adminLogMsg)
        adminRequest?.setOnClickListener(this)
        adminInfo?.setOnClickListener(this)
        adminLogMsg?.setOnClickListener(this)
        titleTextView?.text = "证书下载"
        // Posting instead of calling replaceFragment directly defers the first fragment commit
        // until onCreate has returned and the queued message is handled.
        mHandler.sendEmptyMessage(1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (index in permissions.indices) {
            // grantResults lines up with permissions by index, so each denied entry is checked on
            // its own. When the system would not show a rationale, as after the user declined with
            // no further prompts, a toast asks the user to enable the permission by hand.
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                    Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 替换碎片方法
     *
     * @param fragment 碎片对象
     * */
    fun replaceFragment(fragment: Fragment) {
        // commit schedules the replacement rather than running it at once, and whatever fragment
        // adminFrag held before is removed.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.adminFrag, fragment)
        transaction.commit()
    }

    override fun onClick(v: View?) {
        // v!! throws if called with a null view; only the four ids wired in onCreate have
        // branches, and any other id is ignored.
        when (v!!.id) {
            R.id.btnBack ->
                AppManagerUtil.getAppManagerUtil().finishActivity()
            R.id.adminRequest -> {
                titleTextView?.text = "证书下载"
                adminRequest?.setTextColor(resources.getColor(R.color.white))
                adminRequest?.background = resources.getDrawable(R.color.gfa_blue)

                adminInfo?.setTextColor(resources.getColor(R.color.gfa_blue))
                adminInfo?.background = resources.getDrawable(R.color.white)


                // The selected tab is made unclickable so tapping it again does not rebuild its
                // fragment, and the other tab is re-enabled.
                adminRequest?.isClickable = false
                adminInfo?.isClickable = true
                replaceFragment(RequestFragment())
            }
            R.id.adminInfo -> {
                titleTextView?.text = "证书列表"

                adminRequest?.setTextColor(resources.getColor(R.color.gfa_blue))
                adminRequest?.background = resources.getDrawable(R.color.white)

                adminInfo?.setTextColor(resources.getColor(R.color.white))
                adminInfo?.background = resources.getDrawable(R.color.gfa_blue)

                adminRequest?.isClickable = true
                adminInfo?.isClickable = false

                replaceFragment(AdminFragment())
            }
            R.id.adminLogMsg -> {
                CertLogActivity.startCertLog(this)
            }
        }
    }

    companion object {
        fun startAdmin(context: Context) {
                // Asks PermissionUtil about write storage, read storage and camera, passing 18 as
                // its second argument, and starts the activity only when it returns true;
                // otherwise the user is told to enable the permissions by hand.
                if (PermissionUtil.checkPermissionFirst(
                        context, 18, arrayOf<String>(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA
                        )
                    )
                ) {
                    context.startActivity(Intent(context, AdminActivity::class.java))

                } else {
                    Toast.makeText(
                        context,
                        "请手动打开该应用需要的权限",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }
}
