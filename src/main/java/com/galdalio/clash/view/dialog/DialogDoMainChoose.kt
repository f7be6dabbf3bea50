/*
 * Shows a domain picker that lists the router hosts stored in MMKV and marks the one that matches
 * the stored current host. On a row tap it saves that host as current and rewrites the shared
 * MainActivity.subUrl to point at it. The init block runs initView, which binds the views,
 * attaches the adapter, loads the stored set and hands it to updateDomainList. Both the loader and
 * the tap handler move the adapter's selectedPosition. Both listeners are lateinit and must be set
 * before the first button or row tap.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.entity.DomainItemBean
import com.galdalio.clash.view.adapter.DomainListAdapter

@Suppress("MemberVisibilityCanBePrivate")
class DialogDoMainChoose : RxDialog {

    lateinit var titleView: TextView
    lateinit var but_try: TextView
    lateinit var but_cancel: TextView
    lateinit var domainRecyclerView: RecyclerView
    /**
     * Declared above the init block so it exists before initView uses it, because Kotlin runs
     * initializers and init blocks in source order.
     */
    var domainListAdapter = DomainListAdapter(R.layout.domain_list_item_layout)

    lateinit var onTryListener: OnTryButtonListener
    lateinit var onDomainListItemListener: OnListItemListener

    private fun initView() {
        val customView: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_domain_choose, null)
        titleView = customView.findViewById(R.id.tv_title)
        but_try = customView.findViewById(R.id.but_try)
        but_cancel = customView.findViewById(R.id.but_cancel)
        domainRecyclerView = customView.findViewById(R.id.domian_list)

        but_try.setOnClickListener { onTryButtonClick() }
        but_cancel.setOnClickListener { onCancelButtonClick() }

        setupDomainList()

        setContentView(customView)
        setCancelable(false)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val domainWebSet: Set<String?>? =
            MMKV.defaultMMKV().decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST, emptySet())
        // A missing set leaves the list untouched
        val domainWebList: MutableList<DomainItemBean>? = domainWebSet?.let { set ->
            val list: MutableList<DomainItemBean> = mutableListOf()
            set.forEach {
                // A null element in the stored set makes !! throw NullPointerException here.
                list.add(DomainItemBean(it!!))
            }
            list
        }

        updateDomainList(domainWebList)
    }

    private fun onTryButtonClick() {
        onTryListener.tryButton()
    }

    private fun onCancelButtonClick() {
        onTryListener.cancel()
    }

    private fun setupDomainList() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter

        domainListAdapter.setOnItemClickListener { baseQuickAdapter, _, i ->
            val bean = baseQuickAdapter.getItem(i) as DomainItemBean
            // An empty address only moves the selection and stores nothing.
            if (!TextUtils.isEmpty(bean.address)) {
                MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_CURRENT_HOST,bean.address)
                // subUrl is a shared field on MainActivity. When it is unset or empty, only the
                // current host is stored; otherwise the rewritten URL is saved under
                // PROFILE_SUB_URL so the field and the store agree.
                if (!TextUtils.isEmpty(MainActivity.subUrl)) {
                    val newSubUrl = replaceHostInUrl(MainActivity.subUrl!!, bean.address)
                    MainActivity.subUrl = newSubUrl
                    MMKV.defaultMMKV().encode(
                        BZYConstants.PROFILE_SUB_URL,
                        newSubUrl
                    )
                }
            }
            // Redraw the old row before moving the selection. The tapped row stays selected, as its
            // host is the stored one.
            domainListAdapter.notifyItemChanged( domainListAdapter.selectedPosition)
            domainListAdapter.selectedPosition = i
            domainListAdapter.notifyItemChanged(i)

            onDomainListItemListener.listItemClick()
        }
    }

    private fun replaceHostInUrl(originalUrl: String, newUrl: String): String {
        val regex = Regex("https://[^/]+/")
        return regex.replace(originalUrl, "$newUrl/")
    }

    /**
     * A null list changes nothing. Otherwise the list replaces the adapter's data, and the row
     * whose address equals the stored current host becomes selected; if no row matches,
     * selectedPosition keeps its previous value.
     */
    private fun updateDomainList(nodes: MutableList<DomainItemBean>?) {
        if (nodes != null) {
            domainListAdapter.setNewInstance(nodes)
            val currentHost =  MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST,"")
            var index  = 0
            nodes.forEach {
                if (it.address ==currentHost){
                    domainListAdapter.selectedPosition = index
                }
                index++
            }
            // A full refresh redraws every row, so the highlight follows the selectedPosition set
            // above.
            domainListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A null context throws NullPointerException at !! before the dialog is built.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!, cancelable, cancelListener
    )

    constructor(context: Context?) : super(context!!)
    constructor(context: Activity?) : super(context!!)
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity)

    init {
        initView()
    }

    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }

    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    interface OnListItemListener {
        fun listItemClick()
    }

    fun setOnListItemListener(listener: OnListItemListener) {
        onDomainListItemListener = listener
    }

}
