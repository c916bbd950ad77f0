/*
 * Opens a screen that hosts a WebFragment for a URL passed in by the caller. startDoc checks
 * storage and camera permissions through PermissionUtil, then either launches the activity with
 * the URL as an extra or shows a toast. onCreate adds the fragment to docFrameLayout and puts the
 * URL into its argument Bundle under "url_key". onKeyDown offers each key press to that fragment
 * before the default handling.
 */
package cn.com.bellavan.asca.view.activity

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.utils.PermissionUtil
import cn.com.bellavan.asca.utils.StatusBarUtil
import cn.com.bellavan.asca.view.fragment.WebFragment

class DocActivity : AppCompatActivity() {

    private var mFragmentManager: FragmentManager? = null
    private var webFragment: WebFragment? = null

    companion object{
        const val URL_KEY = "URL_KEY"
        /**
         * Starts the activity only when PermissionUtil.checkPermissionFirst returns true for the
         * three permissions; otherwise nothing is launched and a short toast is shown. A null url
         * is still put into the intent.
         */
        fun startDoc(context: Context, url : String?) {
            if (PermissionUtil.checkPermissionFirst(
                    context,
                    18,
                    arrayOf(
                        permission.WRITE_EXTERNAL_STORAGE,
                        permission.READ_EXTERNAL_STORAGE,
                        permission.CAMERA
                    )
                )
            ) {
                val intent = Intent()
                intent.putExtra(URL_KEY, url)
                intent.setClass(context, DocActivity::class.java)
                context.startActivity(intent)
            } else {
                Toast.makeText(
                    context,
                    "请手动打开该应用需要的权限",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each denied permission for which no rationale should be shown adds its own toast, so two
        // such denials give two toasts; granted permissions are skipped.
        for ((index, _) in permissions.withIndex()) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissions[index]
                )
            ) {
                Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show()
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc)
        StatusBarUtil.setColor(this, resources.getColor(R.color.gfa_dark_blue),0)//设置状态栏颜色
        mFragmentManager = supportFragmentManager
        val ft = mFragmentManager!!.beginTransaction()
        val args = Bundle()
        webFragment = WebFragment.getInstance(args)
        ft.add(R.id.docFrameLayout, webFragment!!, WebFragment::class.java.name)
        args.putString("url_key",intent.getStringExtra(URL_KEY))

        ft.commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (null != webFragment){
            // The fragment sees the key first; because of the short-circuit ||, super.onKeyDown
            // runs only when the fragment returns false.
            return webFragment!!.onFragmentKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
        }else{
            return super.onKeyDown(keyCode, event)

        }
    }
}
