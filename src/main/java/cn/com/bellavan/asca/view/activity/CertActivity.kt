/*
 * Shows the details of one X509Certificate passed in through the intent extra CERT_DATA, filling
 * text views with its subject, issuer, serial and validity dates. startCert packs the certificate,
 * and onCreate reads it back and calls initData once.
 */
package cn.com.bellavan.asca.view.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.base.BaseActivity
import cn.com.bellavan.asca.utils.DateUtils

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.security.cert.X509Certificate
import java.util.Locale

class CertActivity : BaseActivity(), View.OnClickListener {
    
    private var dialog: Dialog? = null
    private var certEntry: X509Certificate? = null

    override fun provideContentViewId(): Int = R.layout.activity_cert

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.textHeadTitle).text = "证书管理"
        findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        // 同步按钮
        findViewById<FloatingActionButton>(R.id.certSync).setOnClickListener(this)
        // The extra is read as a Serializable and cast back. The !! on the next line means a
        // missing or null certificate throws, so callers of startCert must pass one.
        certEntry = intent.getSerializableExtra("CERT_DATA") as X509Certificate?
        initData(certEntry!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a dialog still on screen and drops the reference so it does not outlive the
        // window.
        if (null != dialog) {
            dialog!!.dismiss()
            dialog = null
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initData(certEntry: X509Certificate) {
        // Takes the first comma-separated part of the subject and drops three characters, so
        // "CN=Example, O=Org" gives "Example" when the subject starts with a common name.
        findViewById<TextView>(R.id.cert_use).text =
            certEntry.subjectDN.toString().split(",")[0].drop(3)
        findViewById<TextView>(R.id.cert_create).text = certEntry.issuerDN.toString().split(",")[0]
        findViewById<TextView>(R.id.cert_subject).text = certEntry.subjectDN.toString()
        // The serial is shown as uppercase hex, so serial 255 becomes "FF"; Locale.ROOT keeps the
        // casing the same in every device locale.
        findViewById<TextView>(R.id.cert_number).text =
            certEntry.serialNumber.toString(16).uppercase(Locale.ROOT)
        findViewById<TextView>(R.id.start_time).text = DateUtils.dateToString(certEntry.notBefore)
        findViewById<TextView>(R.id.end_time).text = DateUtils.dateToString(certEntry.notAfter)
        Log.e("TTT", certEntry.serialNumber.toString(16).uppercase(Locale.ROOT))
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }


    companion object {
        fun startCert(context: Context, certEntry: X509Certificate?) {
            val intent = Intent()
            intent.setClass(context, CertActivity::class.java)
            intent.putExtra("CERT_DATA", certEntry)
            context.startActivity(intent)
        }
    }
}
