/*
 * Shows the certificates returned by CertTools.getCertList as a vertical list, and opens
 * CertActivity for the certificate the user taps. onActivityCreated binds the views and builds one
 * AdminAdapter over the single list mList. onResume refills that same list each time the fragment
 * becomes visible. It then either shows the adminNone placeholder or shows the list and notifies
 * the adapter.
 */
package cn.com.bellavan.asca.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.com.bellavan.asca.R
import cn.com.bellavan.asca.cert.CertTools
import cn.com.bellavan.asca.view.activity.CertActivity
import cn.com.bellavan.asca.view.adapter.AdminAdapter
import java.security.cert.X509Certificate

class AdminFragment : Fragment() {
    /**
     * The adapter holds this same list, so it is only ever cleared and refilled, never replaced.
     */
    private var mList: ArrayList<X509Certificate>? = null
    private var adapter: AdminAdapter? = null
    private var mLinearLayoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var adminNone: LinearLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_admin, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views are looked up through the host activity, so these IDs must exist in the layout
        // the activity shows once onCreateView's view is attached.
        recyclerView = activity?.findViewById(R.id.adminRecycler)
        adminNone = activity?.findViewById(R.id.adminNone)
        mLinearLayoutManager = LinearLayoutManager(activity?.baseContext)
        mLinearLayoutManager?.orientation = RecyclerView.VERTICAL
        recyclerView?.layoutManager = mLinearLayoutManager
        mList = ArrayList()
        adapter = AdminAdapter(activity!!, mList!!, object : AdminAdapter.OnItemClick {
            override fun item(certificate: X509Certificate) {
                CertActivity.startCert(activity!!, certificate)
            }
        })
        recyclerView?.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        mList!!.clear()
        mList!!.addAll(CertTools.getCertList(activity))
        // For an empty list the adapter is not notified; the RecyclerView is hidden instead.
        if (mList!!.isEmpty()) {
            adminNone?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            adminNone?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            adapter?.notifyDataSetChanged()
        }
    }
}
