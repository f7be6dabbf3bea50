/*
 * Runs the home screen of a proxy client: it shows the chosen node and the account expiry, starts
 * and stops the Clash service, and switches between global and rule routing. init builds the view
 * and restores the stored node name and expiry. onActivityCreated creates the view model,
 * registers the broadcast receiver and requests node info, which comes back through httpSuccess.
 * Starting goes through startClash, which picks a profile, may ask for a result via
 * launchForResult, then starts the service and reports startup. The receiver's started and stopped
 * broadcasts set the companion flags clashRunning and isGlo, which onResume and checkGlobalMode
 * read later. MMKV holds the expiry, the selected node name and the screenshot flag that these
 * calls share.
 */
package com.galdalio.clash.fragment.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.lihang.ShadowLayout
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.vm.MainAtyVM
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * Acts as its own CoroutineScope backed by ioScope, so every bare launch in this class starts on
 * the IO dispatcher, and UI work inside it must switch with withContext(Dispatchers.Main).
 */
class HomeFragment : BaseFragment(), CoroutineScope {
    private val ioScope = CoroutineScope(Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = ioScope.coroutineContext

    private lateinit var acceleratedStartup: AppCompatImageView
    val tempList: ArrayList<Any> = ArrayList()
    private lateinit var nodeStatusText: TextView
    private lateinit var rechargeEndTimeText: TextView
    private lateinit var rechargeShadow: ShadowLayout
    private lateinit var nodeShadow: ShadowLayout
    private lateinit var activityShadow: ShadowLayout

    /**
     * Filled by the node-list callback in selectGlobalNode; its first entry is the node selected
     * for global mode when no node name is stored.
     */
    var proList: List<ClashNodebBean>? = null
    /**
     * Gives each launchForResult call a distinct registry key: "0", then "1", and so on.
     */
    private val requestCounter = AtomicInteger(0)

    var isConnecting = false

    /**
     * -1 means no startup id is known. It is set from the AppStartupStatus response and sent with
     * appStopStatus when the user stops the service.
     */
    var connectId = -1

    lateinit var mainAtyVM: MainAtyVM
    lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    /**
     * Must run after bindViews and bindTextLabels, because it overwrites the default label on
     * tvNodeStr with the stored node name whenever that name is non-empty.
     */
    private fun restoreNodeState() {
        setExpireDate()
        val nodeName = MMKV.defaultMMKV().decodeString(BZYConstants.NODE_SELECTED_NAME_KEY, "")
        if (!TextUtils.isEmpty(nodeName)) {
            setNodeText(nodeName!!)
        }
    }

    companion object {
        /**
         * Request codes matched in onActivityResult; the node picker is started with
         * CHECK_NODE_REQUEST_CODE.
         */
        const val REQUEST_CONNECT = 1
        const val CHECK_NODE_REQUEST_CODE = 2
        const val Proxy_Mode_REQUEST_CODE = 4

        /**
         * State codes understood by updateClashState.
         */
        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33

        /**
         * Held in the companion so that cleanRec can unregister the receiver with whatever context
         * it is given; registerClashReceiver replaces it on each call.
         */
        var clashRec: BroadcastReceiver? = null
        fun cleanRec(context: Context) {
            if (clashRec != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered with this
                    // context; the exception is printed and ignored.
                    context.unregisterReceiver(clashRec)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

        /**
         * Shared by every instance. Only ClashReceiver writes it, so it changes when the service
         * broadcasts, not when start or stop is requested.
         */
        var clashRunning = false

        /**
         * Last mode sent by an ACTION_Glo_Mode broadcast; it stays false until the first such
         * broadcast arrives.
         */
        var isGlo = false
    }

    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        // The home screen has no title bar, so the title row, title and back icon supplied by the
        // base fragment are hidden.
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE

        // Inflated against the application context with no parent; the view joins the container
        // only after its views are bound and filled.
        val view: View =
            View.inflate(CommonUtils.getApp(), R.layout.home_fragment_layout, null)

        bindViews(view)

        bindTextLabels(view)

        restoreNodeState()

        container.addView(view)

    }

    private fun bindViews(view: View) {
        acceleratedStartup = view.findViewById(R.id.acceleratedStartup)
        nodeStatusText = view.findViewById(R.id.tvNodeStr)
        rechargeEndTimeText = view.findViewById(R.id.tvRechargeEndTime)
        rechargeShadow = view.findViewById(R.id.shadowRecharge)
        nodeShadow = view.findViewById(R.id.shadowNode)
        activityShadow = view.findViewById(R.id.shadowActivity)

        rechargeShadow.setOnClickListener { onRechargeClick(it) }
        nodeShadow.setOnClickListener { onNodeClick(it) }
        activityShadow.setOnClickListener { onActivityClick(it) }
        acceleratedStartup.setOnClickListener { onAccelerateClick(it) }
        rxDialogShapeLoading = RxDialogShapeLoading(requireActivity())
    }

    private fun bindTextLabels(view: View) {
        view.findViewById<TextView>(R.id.tvNodes).text =
            requireActivity().resources.getString(R.string.nodeChoose)
        view.findViewById<TextView>(R.id.tvNodeStr).text =
            requireActivity().resources.getString(R.string.SmartNode)
        view.findViewById<TextView>(R.id.tvNodeItem).text =
            requireActivity().resources.getString(R.string.nodeChoose)
        view.findViewById<TextView>(R.id.tvNodeItemLine).text =
            requireActivity().resources.getString(R.string.nodeChooseItem)
        view.findViewById<TextView>(R.id.tvRechargeItem).text =
            requireActivity().resources.getString(R.string.QuickRecharge)
        view.findViewById<TextView>(R.id.tvActivityItem).text =
            requireActivity().resources.getString(R.string.activity)
        view.findViewById<TextView>(R.id.tvActivityItemLine).text =
            requireActivity().resources.getString(R.string.MoreActivity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logger.d("onActivityCreated")
        // The view model is scoped to this fragment, not to the host activity.
        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]

        observe(this, mainAtyVM)

        // Needs requireContext, which is available here because the fragment is attached.
        registerClashReceiver()

        // Its response is handled in the SelectNode branch of httpSuccess.
        mainAtyVM.getSelectNodeInfo()
    }

    /**
     * Failures are only logged; the UI does not change.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure " + httpStatus.msg)
            }
            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure " + httpStatus.msg)
            }
            else -> {}
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " + httpStatus.rsp)
                val appStartupStatus = httpStatus.rsp as AppStartupStatus
                // If the response has no id, connectId keeps its previous value.
                if (appStartupStatus.data != null && appStartupStatus.data!!.id != null) {
                    connectId = appStartupStatus.data!!.id!!
                }
            }
            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " + httpStatus.rsp)
            }
            HttpReqType.SelectNode -> {
                android.util.Log.d("AAAAAAAAAAAAAAAAA", "init::")
                val showNode =  httpStatus.rsp as ShowNode
                android.util.Log.d("AAAAAAAAAAAAAAAAA", "it::$showNode")
                // A null code returns early, and any code other than 200 also leaves the screen
                // unchanged.
                if (showNode.code == null) {
                    return
                }
                    when (showNode.code) {
                        200 -> {
                            nodeShadow.visibility = View.VISIBLE
                            // True clears FLAG_SECURE so screenshots are allowed and stores true.
                            // False or missing sets FLAG_SECURE and stores false. Either way the
                            // node card becomes visible.
                            if (showNode.data?.screenshotFlag == true) {
                                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                MMKV.defaultMMKV().encode(
                                    BZYConstants.ScreenFlag,
                                    showNode.data?.screenshotFlag!!
                                )
                            } else {
                                requireActivity().window.setFlags(
                                    WindowManager.LayoutParams.FLAG_SECURE,
                                    WindowManager.LayoutParams.FLAG_SECURE
                                )
                                MMKV.defaultMMKV().encode(
                                    BZYConstants.ScreenFlag,
                                    false
                                )
                            }
                        }
                    }
            }
            else -> {}
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    /**
     * Handles results from startActivityForResult calls such as the node picker. Results from
     * launchForResult go through the activity result registry instead, so they do not arrive here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("onActivityResult ==>>>  requestCode:$requestCode  resultCode:$resultCode")
        when (requestCode) {
            REQUEST_CONNECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (clashRunning) {
                        Log.d("clashRunning $clashRunning")
                    } else {
                        startClash(false)
                    }
                } else {
                    // A declined request closes the connecting dialog, if it was ever created and
                    // is showing.
                    if (::rxDialogShapeLoading.isInitialized && rxDialogShapeLoading.isShowing) {
                        rxDialogShapeLoading.cancel()
                    }
                }
            }
            Proxy_Mode_REQUEST_CODE -> {
                checkGlobalMode()
            }
            CHECK_NODE_REQUEST_CODE -> {
                // Both extras are read from the picker's result. Nothing happens if the node name
                // is missing.
                val node = data?.extras?.getString(BZYConstants.MMKV_KEY_SELECT_NODE_NAME)
                val isRunning = data?.extras?.getBoolean(BZYConstants.EXTRA_KEY_IS_RUNING)
                Log.d("onActivityResult ==>>>  Node:$node")
                node?.let {
                    setNodeText(it)
                    if (clashRunning) {
                        Log.d("clashRunning " + clashRunning)
                    } else if (isRunning != true) {
                        startClash(false)
                    }
                    // clashRunning is still false right after a start, so checkGlobalMode changes
                    // nothing in that case. The started broadcast calls it again once clashRunning
                    // is true.
                    checkGlobalMode()
                    if (isRunning == true && !clashRunning) {
                        startClash(false)
                    }

                }
            }
        }
    }

    fun setNodeText(node: String) {
        nodeStatusText.text = node
    }

    /**
     * Runs on the main dispatcher. It registers a one-off launcher under a new key, calls onDone,
     * launches the contract, and suspends until the registry callback resumes it with the result.
     */
    suspend fun <I, O> launchForResult(
        contract: ActivityResultContract<I, O>,
        input: I
    ): O = withContext(Dispatchers.Main) {
        val key = requestCounter.getAndIncrement().toString()
        val activityResultLifecycle = ActivityResultLifecycle()
        activityResultLifecycle.use { lifecycle, onDone ->
            suspendCoroutine {
                val requester =
                    activity?.activityResultRegistry?.register(key, lifecycle, contract) { r ->
                        it.resume(r)
                    }
                onDone()
                requester?.launch(input)
            }
        }
    }


    /**
     * A valid account opens the node picker. The current profile uuid and the running flag are
     * passed only when MainActivity.newUuid is non-empty. An expired account gets a dialog that
     * cannot be cancelled, whose button opens the recharge page.
     */
    fun onNodeClick(view: View) {
        if (!isAccountExpired()) {
            val intent = Intent(CommonUtils.getApp(), ChangeNodeActivity::class.java)

            if (!TextUtils.isEmpty(MainActivity.newUuid)) {
                intent.putExtra(
                    BZYConstants.MMKV_KEY_CURRENT_NODE, MainActivity.newUuid
                )
                intent.putExtra(BZYConstants.EXTRA_KEY_IS_RUNING, clashRunning)
            }
            startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
        } else {
            if (isAdded) {
                val mDialog = MaterialDialog(requireContext())
                mDialog
                    .cancelable(false)
                    .cornerRadius(res = R.dimen.dp_10)
                    .customView(
                        R.layout.expired_recharge__layout,
                        scrollable = false,
                        noVerticalPadding = true,
                        horizontalPadding = false
                    )
                mDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                    .setOnClickListener {
                        openRechargeWeb()
                        mDialog.dismiss()
                    }
                mDialog.show()
            }
        }
    }

    fun onActivityClick(view: View) {
        startActivity(Intent(CommonUtils.getApp(), ActivityActivity::class.java))
    }

    fun onRechargeClick(view: View) {
        openRechargeWeb()
    }

    private fun openRechargeWeb() {
        // Casts the host to MainActivity; only a null check is made first.
        if (activity != null) {
            (activity as MainActivity).goBackupRechargeWeb()
        }
    }

    /**
     * Works as a toggle. While running, a confirm dialog stops the upload timer and the service,
     * then reports the stop if connectId is known. When stopped and the account is valid, it shows
     * loading and calls startClash(true). An expired account gets the recharge dialog.
     */
    fun onAccelerateClick(view: View) {
        if (clashRunning) {
            val cancel = RxDialogSureCancel(activity)
            if (isAdded) {
                cancel.content = requireActivity().resources.getString(R.string.StopAccelerating)
            }
            cancel.setCancelListener { cancel.cancel() }
            cancel.setSureListener {
                stopUploadTimerSafely()
                stopClash()
                Log.d("NewAccFragment  connectId：：：$connectId")
                if (connectId != -1) {
                    mainAtyVM.appStopStatus(connectId)
                }
                cancel.cancel()
                isConnecting = false
            }
            cancel.show()
            return
        }
        if (!isAccountExpired()) {
            // This is loadingDialog, separate from rxDialogShapeLoading. startClash hides it when
            // it finishes.
            showLoading(resources.getString(R.string.Starting), requireContext())
            startClash(true)
        } else {
            if (isAdded) {
                hideLoading()
                val mDialog = MaterialDialog(requireContext())
                mDialog
                    .cancelable(false)
                    .cornerRadius(res = R.dimen.dp_10)
                    .customView(
                        R.layout.expired_recharge__layout,
                        scrollable = false,
                        noVerticalPadding = true,
                        horizontalPadding = false
                    )
                mDialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish)
                    .setOnClickListener {
                        openRechargeWeb()
                        mDialog.dismiss()
                    }
                mDialog.show()
            }
        }
    }

    /**
     * Formats the stored expiry in milliseconds. A stored language of "English" uses the English
     * month-first pattern; any other stored language uses the other pattern. With no stored
     * language, the device locale "en" decides. An expired account shows AccountExpired, or "--"
     * when the fragment is not added.
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {
        var localTime: String

        if (!isAccountExpired()) {
            val end = MMKV.defaultMMKV().decodeLong("vpn_valid_period")

            val language = MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")

            if (!language.isNullOrEmpty()) {
                if (language == "English") {
                    val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)

                    localTime = dateFormat.format(end)
                } else {
                    val dateFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    localTime = dateFormat.format(end)
                }
            } else {
                val mLocale: Locale = resources.configuration.locale
                if (mLocale.language == "en") {
                    val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)

                    localTime = dateFormat.format(end)
                } else {
                    val dateFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    localTime = dateFormat.format(end)
                }
            }
        } else {
            if (isAdded) {
                localTime = resources.getString(R.string.AccountExpired)
            } else {
                localTime = "--"
            }
        }
        rechargeEndTimeText.text = localTime
    }

    /**
     * A missing, zero or negative stored expiry counts as expired. Otherwise the account is valid
     * while end >= now, so end equal to now is still valid and end one millisecond before now is
     * expired.
     */
    fun isAccountExpired(): Boolean {
        val end = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (end > 0) {
            val now = System.currentTimeMillis()
            Log.d("Home fragment validPeriod==>$end, nowTime==>$now")
            if (end >= now) {
                return false
            }
        }

        return true
    }

    /**
     * Runs on ioScope. toast=true comes from the accelerate button and waits 2000 ms first. If
     * profileBinder is null it returns before the loading dialog is hidden.
     */
    fun startClash(toast: Boolean) {
        launch {
            if (toast) {
                delay(2000)
            }
            val binder = profileBinder?: return@launch
            val activeProfile = binder.queryActive()
            // With no active profile, the one named by Conf.getClashConfName is preferred.
            // Otherwise each profile is activated in turn, so the last one in queryAll stays
            // active and supplies newUuid. Then it waits 500 ms.
            if (activeProfile == null) {
                Log.d("startClash: 未选择")
                val all = binder.queryAll()
                val namedProfile = all.firstOrNull {
                    it.name == Conf.getClashConfName(context)
                }
                if(namedProfile!=null){
                    Log.d("new setactive name ${namedProfile.name}")
                    binder.setActive(namedProfile)
                    MainActivity.newUuid = namedProfile.uuid.toString()
                }else{
                    for (profile in binder.queryAll()) {
                        binder.setActive(profile)
                        MainActivity.newUuid = profile.uuid.toString()
                    }
                }
                delay(500)
            }

                // A null intent means no result is awaited and startup is reported at once.
                // Otherwise the intent is launched, and on RESULT_OK the connecting dialog is
                // shown, the service start is called again and startup is reported.
                val intent = if (context != null) startClashService(requireContext()) else null
                try {
                    // The upload timer starts before the result is awaited. It is stopped again
                    // when the request is declined or anything in this block throws.
                    startUploadTimerSafely()
                    if (intent == null) {
                        mainAtyVM.appStartupStatus()
                    } else {
                        val result =
                            launchForResult(ActivityResultContracts.StartActivityForResult(), intent)
                        if (result.resultCode == Activity.RESULT_OK) {
                            withContext(Dispatchers.Main) { updateClashState(Clash_Starting, true) }
                            context?.let { startClashService(it) }
                            mainAtyVM.appStartupStatus()

                        } else {
                            stopUploadTimerSafely()
                        }
                    }
                } catch (e: Exception) {
                    stopUploadTimerSafely()
                    e.printStackTrace()
                }
            // Reached after success, decline or a caught exception, and closes the loading dialog
            // that onAccelerateClick opened.
            withContext(Dispatchers.Main) {
                hideLoading()
            }
        }
    }

    /**
     * Changes only the dialog and the button's selected state. clashRunning is left to
     * ClashReceiver.
     */
    private fun updateClashState(state: Int, showToast: Boolean) {
        Logger.i("!!!!!!!!!!:$state")
        when (state) {
            Clash_Started -> {
                if (::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                acceleratedStartup.setSelected(true)
                if (showToast) {
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }
                }
            }
            Clash_Starting -> {
                // Shows the connecting message only if the dialog is not already showing, so
                // repeated Starting calls do not show it twice.
                if (::rxDialogShapeLoading.isInitialized && !rxDialogShapeLoading.isShowing) {
                    if (isAdded) {
                        rxDialogShapeLoading.setMessage(resources.getString(R.string.ConnectingInProgress))
                    }
                    rxDialogShapeLoading.show()
                }
            }
            Clash_Stop -> {
                if (::rxDialogShapeLoading.isInitialized) {
                    rxDialogShapeLoading.cancel()
                }
                acceleratedStartup.setSelected(false)
            }

        }
    }

    /**
     * Does nothing while detached; otherwise the host must be MainActivity.
     */
    fun startUploadTimerSafely() {
        if (activity != null) {
            (activity as MainActivity).startUploadTimer()
        }
    }

    private fun stopUploadTimerSafely() {
        if (activity != null) {
            (activity as MainActivity).stopUploadTimer()
        }
    }

    /**
     * Only asks the service to stop. The UI and clashRunning change later, when
     * ACTION_CLASH_STOPPED arrives.
     */
    fun stopClash() {
        if (context != null) {
            stopClashService(requireContext())
        }
    }

    /**
     * Inner class so it can reach this fragment's views and dialogs. In the started branch,
     * clashRunning is set before checkGlobalMode, which acts only while it is true.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>${intent?.action}")
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> {
                    if (::rxDialogShapeLoading.isInitialized) {
                        rxDialogShapeLoading.cancel()
                    }
                    acceleratedStartup.isSelected = true
                    clashRunning = true
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }

                    checkGlobalMode()
                }
                Intents.ACTION_CLASH_STOPPED -> {
                    if (::rxDialogShapeLoading.isInitialized) {
                        rxDialogShapeLoading.cancel()
                    }
                    acceleratedStartup.isSelected = false
                    clashRunning = false
                    stopUploadTimerSafely()
                }
                // Shows a disconnecting message while the stop is in progress; the stopped
                // broadcast closes it.
                Intents.ACTION_CLASH_REQUEST_STOP -> {
                    Log.d("ACTION_CLASH_REQUEST_STOP")
                    if (::rxDialogShapeLoading.isInitialized && !rxDialogShapeLoading.isShowing) {
                        if (isAdded) {
                            rxDialogShapeLoading.setMessage(resources.getString(R.string.Disconnecting))
                        }
                        rxDialogShapeLoading.show()
                    }
                }
                Intents.ACTION_Glo_Mode -> {
                    // A missing extra reads as false, that is, rule mode. The new value takes
                    // effect only at the next checkGlobalMode call.
                    val isGlobal = intent!!.getBooleanExtra("mode", false)
                    Log.d("ACTION_Glo_Mode mode==>$isGlobal")
                    isGlo = isGlobal
                }
            }
        }

    }

    /**
     * On API 33 and up, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to
     * the receiver.
     */
    fun registerClashReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intents.ACTION_CLASH_STARTED)
        intentFilter.addAction(Intents.ACTION_CLASH_STOPPED)
        intentFilter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        intentFilter.addAction(Intents.ACTION_Glo_Mode)
        intentFilter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        clashRec = ClashReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                clashRec,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(clashRec, intentFilter)
        }
    }

    /**
     * Unregisters through the companion reference; it must run before the context is gone, because
     * requireContext throws once detached.
     */
    override fun onDestroy() {
        super.onDestroy()
        cleanRec(requireContext())
    }

    /**
     * Creates one dialog lazily with the given context and reuses it afterwards. An empty message
     * falls back to a built-in default, and show is skipped if the dialog is already visible.
     */
    fun showLoading(str: String, context: Context) {
        val msg = if (TextUtils.isEmpty(str)) "进行中..." else str
        if (loadingDialog == null) {
            loadingDialog =
                RxDialogShapeLoading(context)
        }
        loadingDialog!!.setMessage(msg)
        if (!loadingDialog!!.isShowing) {
            loadingDialog!!.show()
        }
    }

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    fun hideLoading() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.cancel()
        }
    }

    var loadingDialog: RxDialogShapeLoading? = null

    /**
     * Redraws the button and dialog from clashRunning without a toast, so any broadcast state
     * change is reflected when the screen returns.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            Log.d("clashRunning==>${clashRunning}")
            if (clashRunning) {
                updateClashState(Clash_Started, false)
            } else {
                updateClashState(Clash_Stop, false)
            }
        }
    }

    /**
     * Switches the session override to Global and waits 3000 ms. It then checks up to four times,
     * 1000 ms apart, whether the first proxy group is "GLOBAL", and selects the node in GLOBAL
     * whether or not that check ever succeeded. In the worst case that is 3000 + 4×1000 = 7000 ms.
     */
    suspend fun selectGlobalNode() {
        // 手动检索已存储的节点 selected_name
        val nodeName = MMKV.defaultMMKV().decodeString(BZYConstants.NODE_SELECTED_NAME_KEY, "")
        Log.d("getNodes selected_name==>${nodeName}")
        if (TextUtils.isEmpty(nodeName)) {
            // With no stored node name, the list is fetched from subUrl and its first entry is
            // used. The function returns at once, before the switch happens, and does nothing if
            // subUrl is null.
            MainActivity.subUrl?.let {
                mainAtyVM.getNodeOther(it, object : AsyncCallBackListener {
                    override fun faild(response: Response) {
                    }

                    override fun err(msg: String, e: Exception?) {

                    }

                    override fun suc(o: Any?) {
                        // The callback result is cast to a list of nodes.
                        proList = o as MutableList<ClashNodebBean>
                        proList?.let { list ->
                            if (list.isNotEmpty() && !TextUtils.isEmpty(list[0].name)) {
                                // A GlobalScope coroutine is not tied to the fragment, so the
                                // switch can continue after the fragment is gone.
                                GlobalScope.launch( Dispatchers.IO ) {
                                    val clash = clashBinder ?: return@launch
                                    val configOverride = clash.queryOverride(Clash.OverrideSlot.Session)
                                    configOverride.mode = TunnelState.Mode.Global
                                    clash.patchOverride(Clash.OverrideSlot.Session, configOverride)
                                    delay(3000)
                                    for (i in 0..3) {
                                        val names = clash.queryProxyGroupNames(false)
                                        if (names.isNotEmpty() && "GLOBAL" == names[0]) {
                                            Log.d("repeat end")
                                            break
                                        }else{
                                            Log.d("repeat agent")
                                            delay(1000)
                                        }
                                    }
                                    clash.patchSelector("GLOBAL", list[0].name)
                                }
                            }
                        }
                    }

                })
            }
            return
        }
        // If clashBinder is null, nothing is changed.
        val clash = clashBinder ?: return
        val configOverride = clash.queryOverride(Clash.OverrideSlot.Session)
        configOverride.mode = TunnelState.Mode.Global
        clash.patchOverride(Clash.OverrideSlot.Session, configOverride)
        delay(3000)
        for (i in 0..3) {
            val names = clash.queryProxyGroupNames(false)
            if (names.isNotEmpty() && "GLOBAL" == names[0]) {
                Log.d("repeat end")
                break
            }else{
                Log.d("repeat agent")
                delay(1000)
            }
        }
        clash.patchSelector("GLOBAL", nodeName!!)
    }

    /**
     * isGlo comes from the last ACTION_Glo_Mode broadcast. isGlobalStored from MMKV is only logged.
     * Nothing changes unless clashRunning is true.
     */
    fun checkGlobalMode() {
        // 判断是否为全局模式
        val isGlo = HomeFragment.isGlo
        val isGlobalStored = MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_GLOBAL_MODEL, false)
        Log.i("checkGlo isGlobal==>$isGlo, isGlobal2==>$isGlobalStored, clashRunning==>${clashRunning}")

        // The isGlo snapshot taken above decides the branch. clashRunning is read again inside the
        // coroutine.
        launch(Dispatchers.IO) {
            if (isGlo) {
                if (clashRunning) {
                    selectGlobalNode()
                }
            } else {
                // Rule branch: it waits 1000 ms, returns if there are no proxy groups or no stored
                // node, switches to Rule mode, waits 500 ms, then selects the node in the chosen
                // group.
                if (clashRunning) {
                    delay(1000)
                    val clash = clashBinder ?: return@launch
                    val names = clash.queryProxyGroupNames(false)
                    Log.i("checkGlo names==>$names")
                    if (names.isNullOrEmpty()) {
                        return@launch
                    }

                    val nodeName = MMKV.defaultMMKV().decodeString(BZYConstants.NODE_SELECTED_NAME_KEY, "")
                    Log.i("selected_name ==>$nodeName")
                    if (TextUtils.isEmpty(nodeName)) {
                        return@launch
                    }

                    val configOverride = clash.queryOverride(Clash.OverrideSlot.Session)
                    configOverride.mode = TunnelState.Mode.Rule
                    clash.patchOverride(Clash.OverrideSlot.Session, configOverride)
                    delay(500)
                    // The first group is skipped only when it is "GLOBAL" and a second group
                    // exists. ["GLOBAL","Proxy"] gives "Proxy", ["Proxy"] gives "Proxy", and
                    // ["GLOBAL"] gives "GLOBAL".
                    var groupName = names[0]
                    if (names.size >= 2 && "GLOBAL" == groupName) {
                        groupName = names[1]
                    }

                    clash.patchSelector(groupName, nodeName!!)
                }
            }

        }
    }

}
