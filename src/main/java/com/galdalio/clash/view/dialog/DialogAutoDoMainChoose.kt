/*
 * Builds a full-width dialog from the domain-choose layout and passes taps on its two buttons to
 * an OnTryButtonListener that the caller supplies. Every constructor reaches the init block, which
 * inflates and binds the views and then reads the host settings from the default MMKV store.
 * setOnTryButtonListener must be called before either button is tapped: onTryListener is lateinit,
 * and reading it while unset throws UninitializedPropertyAccessException.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.conf.BZYConstants

@Suppress("MemberVisibilityCanBePrivate")
class DialogAutoDoMainChoose : RxDialog {

    lateinit var titleView: TextView
    lateinit var but_try: TextView
    lateinit var but_cancel: TextView
    lateinit var domainRecyclerView: RecyclerView

    lateinit var onTryListener: OnTryButtonListener
    lateinit var onDomainListItemListener: OnListItemListener

    var domainFininshSet = mutableSetOf<String>()

    private fun initView() {
        val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_domain_choose, null)
        titleView = customView.findViewById(R.id.tv_title)
        but_try = customView.findViewById(R.id.but_try)
        but_cancel = customView.findViewById(R.id.but_cancel)
        domainRecyclerView = customView.findViewById(R.id.domian_list)

        but_try.setOnClickListener{onTryButtonClick()}
        but_cancel.setOnClickListener { onCancelButtonClick() }

        setContentView(customView)
        // With cancel turned off, neither back press nor an outside touch closes the dialog, so
        // only code calling dismiss can close it.
        setCancelable(false)
        // The width fills the parent and the height wraps the inflated content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        loadHostConfig()
    }

    private fun onTryButtonClick() {
        onTryListener.tryButton()
    }

    private fun onCancelButtonClick() {
        onTryListener.cancel()
    }

    // Reads the stored host settings; the values are not used here.
    private fun loadHostConfig() {
        val mmkv: MMKV = MMKV.defaultMMKV()
        var currentHost: String? = mmkv.decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST, "https://api.example/")
        val domainWebSet: MutableSet<String>? = mmkv.decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST, HashSet())
    }

    /**
     * A null context throws NullPointerException at the !! before the dialog is created.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!, cancelable, cancelListener
    )

    constructor(context: Context?) : super(context!!)
    constructor(context: Activity?) : super(context!!)
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity)

    /**
     * Runs in each secondary constructor after its super call and after the domainFininshSet
     * initializer above, so the views are bound once any constructor returns.
     */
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

}
