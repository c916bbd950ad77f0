/*
 * Lists certificate requests for the stored user and downloads and installs a certificate for the
 * row the user confirms. byRa fills mList, which RaAdapter shares. Tapping a row loads it into
 * CertPopup, whose ok callback runs downloadCert. downloadCert picks the p10Base64 value by
 * request type and calls getCert, which installs the returned certificate, reports its alias
 * through uploadCertMsg and reloads the list through byRa. Every call builds a JSON body and
 * signed headers the same way, and adds its subscription to subscriptions so onDestroy can cancel
 * it.
 */
package cn.com.bellavan.asca.view.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.api.Constants
import cn.com.bellavan.asca.api.RetrofitHelper
import cn.com.bellavan.asca.bean.LogFileBean
import cn.com.bellavan.asca.bean.RaBean
import cn.com.bellavan.asca.bean.Result
import cn.com.bellavan.asca.cert.CertBean
import cn.com.bellavan.asca.cert.CertTools
import cn.com.bellavan.asca.utils.DateUtils
import cn.com.bellavan.asca.utils.FileUtil
import cn.com.bellavan.asca.utils.LoadingUtils
import cn.com.bellavan.asca.utils.LogPrint
import cn.com.bellavan.asca.utils.PhoneUtil
import cn.com.bellavan.asca.utils.SPUtil
import cn.com.bellavan.asca.view.adapter.RaAdapter
import cn.com.bellavan.asca.view.popupwindow.CertPopup
import com.google.gson.Gson
import okhttp3.RequestBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import java.util.Date

class RequestFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var mList: ArrayList<RaBean.RaData>? = null
    private var adapter: RaAdapter? = null
    private var certPopup: CertPopup? = null
    /**
     * Taken once, when the fragment is constructed, from the RetrofitHelper singleton, and used
     * for all three calls.
     */
    private val service = RetrofitHelper.getInstance().server
    private var mLinearLayoutManager: LinearLayoutManager? = null
    /**
     * Holds byRa's loading dialog, while dialogDown holds getCert's. They are kept separate
     * because getCert's onNext calls byRa, which opens a new dialog before getCert's onCompleted
     * closes dialogDown; sharing one field would lose the download dialog's reference.
     */
    private var dialog: Dialog? = null
    private var dialogDown: Dialog? = null
    private var requestNone: LinearLayout? = null
    private val subscriptions = CompositeSubscription()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_request, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView = activity?.findViewById(R.id.requestRecycler)
        requestNone = activity?.findViewById(R.id.requestNone)
        mLinearLayoutManager = LinearLayoutManager(activity?.baseContext)
        mLinearLayoutManager?.orientation = RecyclerView.VERTICAL
        recyclerView?.layoutManager = mLinearLayoutManager
        mList = ArrayList()
        // The popup is created just below the adapter, but the click only happens once byRa has
        // delivered rows, which is after this method has finished.
        adapter = RaAdapter(activity!!, mList!!, RaAdapter.OnItemClick {
            certPopup!!.initResult(it!!)
            certPopup!!.showPopupWindow()
        })
        recyclerView?.adapter = adapter
        // Both callbacks dismiss the popup; ok starts the download before dismissing it.
        certPopup = CertPopup(activity!!, object : CertPopup.OnCertClick {
            override fun cancel() {
                Toast.makeText(activity!!, "取消下载证书", Toast.LENGTH_SHORT).show()
                certPopup!!.dismiss()
            }

            override fun ok(result: RaBean.RaData) {
                downloadCert(result)
                certPopup!!.dismiss()
            }
        })
        // The list loads once here and not on resume; afterwards it reloads only after a
        // successful install.
        byRa()
    }

    /**
     * The calls' callbacks need the activity, so none may run once the fragment is gone; the
     * loading dialogs they would have closed are closed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
        LoadingUtils.closeDialog(dialog)
        LoadingUtils.closeDialog(dialogDown)
    }

    /**
     * Fetches the stored user's requests and either refills mList or switches to the requestNone
     * placeholder.
     */
    private fun byRa() {
        dialog = LoadingUtils.createLoadingDialog(
            activity!!,
            "加载中..."
        )
        val map = HashMap<String, String>()
        val userName = SPUtil.getInstance().getString(SPUtil.GFA_USER)
        map["name"] = userName
        // The body holds only the user name, so a user named alice sends {"name":"alice"}.
        val body = Gson().toJson(map)
        val param = HashMap<String, String>()
        param["Content-Type"] = "application/json"
        param["REQUEST_ACTION"] = "ZSH_APP_GET_MOBILE_CERT_REQUEST_LIST"
        param["APP_KEY"] = "YOUR_APP_KEY"
        // The signature covers this exact serialized body followed by the secret, and the same
        // string is sent below, so the signed and sent bytes match.
        val digest = RetrofitHelper.generateSignature(
            body + "YOUR_APP_SECRET"
        )
        // Whitespace around the signature is trimmed before it is placed in a header.
        param["DIGEST"] = digest.trim()
        val requestBody = RequestBody.create(Constants.POST_TYPE, body)
        // The request is subscribed on a new thread, and because the last observeOn decides where
        // the callbacks run, all the observer methods below run on the main thread.
        subscriptions.add(service.ra(param, requestBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<RaBean> {
                // Rx ends a stream with either onCompleted or onError, so both close the dialog.
                override fun onCompleted() {
                    LoadingUtils.closeDialog(dialog)
                }

                override fun onError(e: Throwable) {
                    LoadingUtils.closeDialog(dialog)
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }

                override fun onNext(result: RaBean) {
                    // The server's status sits in the nested result.result. Any value other than
                    // "success" leaves the list untouched and shows errorMsg.
                    if (result.result.result == "success") {
                        // The list is cleared first so that a new response replaces the old rows
                        // instead of appending to them.
                        mList!!.clear()
                        if (result.data == null || result.data.size == 0) {
                            recyclerView?.visibility = View.GONE
                            requestNone?.visibility = View.VISIBLE
                        } else {
                            mList!!.addAll(result.data)
                            recyclerView?.visibility = View.VISIBLE
                            requestNone?.visibility = View.GONE
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        Toast.makeText(activity, result.result.errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            }))
    }

    //公钥
    private fun getCert(data: RaBean.RaData, p10Base64: String) {
        // Asks the server for the certificate of the request data, sending p10Base64 (empty for
        // request types 2 and 3). On success it installs the certificate, reports its alias and
        // reloads the list; on failure it writes a log entry.
        dialogDown = LoadingUtils.createLoadingDialog(
            activity!!,
            "下载中..."
        )
        val map = HashMap<String, String>()
        val userName = SPUtil.getInstance().getString(SPUtil.GFA_USER, "")
        map["name"] = userName
        // These fields are copied unchanged from the chosen RaData row.
        map["requestType"] = data.requestType
        map["verifyCode"] = data.verifyCode
        map["creditCode"] = data.creditCode
        map["raRequestId"] = data.raRequestId
        map["raUserTableId"] = data.raUserTableId
        map["sealType"] = data.sealType
        map["p10Base64"] = p10Base64
        val body = Gson().toJson(map)
        val param = HashMap<String, String>()
        param["Content-Type"] = "application/json"
        param["REQUEST_ACTION"] = "EXT_APPLY_PUBLIC_KEY_BY_P10"
        param["APP_KEY"] = "YOUR_APP_KEY"
        val digest = RetrofitHelper.generateSignature(
            body + "YOUR_APP_SECRET"
        )
        param["DIGEST"] = digest.trim()
        val requestBody = RequestBody.create(Constants.POST_TYPE, body)
        subscriptions.add(service.post(param, requestBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Result> {
                override fun onCompleted() {
                    LoadingUtils.closeDialog(dialogDown)
                }

                override fun onError(e: Throwable) {
                    LoadingUtils.closeDialog(dialogDown)
                    e.printStackTrace()
                    Toast.makeText(activity!!, e.message, Toast.LENGTH_SHORT).show()
                    // Each failure is written as the JSON of this entry followed by a comma, for
                    // example {"status":"failed",...}, under the app's external path.
                    val logFileBean = LogFileBean()
                    logFileBean.id = null
                    logFileBean.createTime =
                        DateUtils.dateToString(Date())
                    logFileBean.message = Log.getStackTraceString(e)
                    logFileBean.status = "failed"
                    // The corporate code, name and seal type come from the request row, so the
                    // entry identifies which download failed.
                    logFileBean.code = data.creditCode
                    logFileBean.name = data.corpName
                    logFileBean.type = data.sealType
                    LogPrint.printLog(
                        Gson().toJson(logFileBean) + ",",
                        FileUtil.getExternalAppPath(context)
                    )
                }

                override fun onNext(result: Result) {
                    if (result.result.result == "success") {
                        // The bean carries the same user, company and seal type that downloadCert
                        // used when it built the request.
                        val certBean = CertBean()
                        certBean.userName = SPUtil.getInstance().getString(
                            SPUtil.GFA_USER
                        )
                        certBean.companyCode = data.creditCode
                        certBean.companyName = data.corpName
                        certBean.type = data.sealType
                        // The code treats an empty alias as a failed install.
                        val alias = CertTools.installCert(
                            activity,
                            certBean,
                            result.p7bBase64
                        )
                        if (alias.isNotEmpty()) {
                            //公钥的时候 删除旧证书
                            if (data.requestType == "3") {
                                CertTools.deleteJKSFile(
                                    activity,
                                    CertTools.getCertList(activity)
                                )
                            }
                            Toast.makeText(activity, "下载成功", Toast.LENGTH_SHORT).show()
                            // The alias is reported first and then byRa reloads the list; byRa's
                            // dialog goes into dialog, so dialogDown is still closed by
                            // onCompleted.
                            uploadCertMsg(alias)
                            byRa()
                        } else Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
                    } else
                        Toast.makeText(activity!!, result.result.errorMsg, Toast.LENGTH_SHORT).show()
                }
            }))
    }

    /**
     * Sends the alias joined with the device and model, for example "alias---device---model",
     * under the UPLOAD_APP_ERROR action. It shows no loading dialog, and any failure is only shown
     * as a toast.
     */
    private fun uploadCertMsg(msg: String) {
        val map = HashMap<String, String>()
        val userName = SPUtil.getInstance().getString(SPUtil.GFA_USER, "")
        map["name"] = userName
        map["content"] = msg + "---" + PhoneUtil.getSystemDevice() + "---" + PhoneUtil.getSystemModel()
        val body = Gson().toJson(map)
        val param = HashMap<String, String>()
        param["Content-Type"] = "application/json"
        param["REQUEST_ACTION"] = "UPLOAD_APP_ERROR"
        param["APP_KEY"] = "YOUR_APP_KEY"
        val digest = RetrofitHelper.generateSignature(
            body + "YOUR_APP_SECRET"
        )
        param["DIGEST"] = digest.trim()
        val requestBody = RequestBody.create(Constants.POST_TYPE, body)
        subscriptions.add(service.post(param, requestBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Result> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onNext(result: Result) {
                    // Only a non-success status is shown; success is silent.
                    if (result.result.result != "success")
                        Toast.makeText(activity, result.result.errorMsg, Toast.LENGTH_SHORT).show()
                }
            }))
    }

    /**
     * For request types "1" and "4", builds a certificate request from the user, company and seal
     * type and passes it to getCert. For types "2" and "3" it passes an empty string. Any other
     * type sends nothing.
     */
    private fun downloadCert(result: RaBean.RaData) {
        val certBean = CertBean()
        certBean.userName = SPUtil.getInstance().getString(SPUtil.GFA_USER)
        certBean.companyCode = result.creditCode
        certBean.companyName = result.corpName
        certBean.type = result.sealType
        if (result.requestType == "1") {
            val p10Base64 = CertTools.createCertRequest(activity, certBean)
            getCert(result, p10Base64!!)
        } else if (result.requestType == "2") {
            getCert(result, "")
        } else if (result.requestType == "3") {
            getCert(result, "")
        } else if (result.requestType == "4") {
            val p10Base64 = CertTools.createCertRequest(activity, certBean)
            getCert(result, p10Base64!!)
        }
    }
}
