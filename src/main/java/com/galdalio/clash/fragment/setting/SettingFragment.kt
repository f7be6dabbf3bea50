/*
 * Drives the settings tab. It builds the page into the host container, fills the account, expiry
 * and version rows from MMKV, and routes taps on a twelve-entry grid to screens, dialogs and view
 * model calls by each entry's type number. Network results come back through httpSuccess and
 * httpFailure, keyed by request type; they finish the VIP sign-in, store a subscription URL, or
 * start the crash log upload to OSS. A single reusable loading dialog is opened by showLoading and
 * closed by hideLoading across these paths. mainViewModel is only assigned in onActivityCreated,
 * so grid actions that call it need that to have run.
 */
package com.galdalio.clash.fragment.setting

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.OSSClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.lihang.ShadowLayout
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.JiFeiCenterActivity
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.act.ProtocolActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.SplashHelper
import com.galdalio.clash.act.UserLogoutActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.recharge.adapter.SettingPageAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.SettingPageBean
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements CoroutineScope over a private scope on Dispatchers.IO, so any launch made on the
 * fragment itself runs off the main thread; the repair and subscription work use lifecycleScope
 * instead.
 */
class SettingFragment:BaseFragment(), CoroutineScope {
    // 头部区域
    private lateinit var userAccountText: TextView
    private lateinit var bindingShadow: ShadowLayout
    private lateinit var aiGoCenterIcon: AppCompatImageView

    // 过期时间区域
    private lateinit var endTimeText: TextView

    // 设置区域
    private lateinit var settingRecycler: RecyclerView

    // 充值
    private lateinit var topUpText: TextView

    // 版本号
    private lateinit var versionText: TextView

    var dialogDoMainChoose: DialogDoMainChoose? = null
    private var loadingDialog:RxDialogShapeLoading?=null
    private lateinit var mainViewModel:MainAtyVM
    private var settingPageList: MutableList<SettingPageBean> = mutableListOf()
    private val settingItemList: ArrayList<Any> = ArrayList()
    private val scope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    //标题初始化
    override fun init(titleBarRl: RelativeLayout, backIv: ImageView, moreIv:TextView, titleTv: TextView, container: FrameLayout) {
        //隐藏标题
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE
        // The layout is inflated with the application context rather than the activity. bindViews
        // must run before refreshPageData, because refreshPageData writes into the lateinit views
        // that bindViews assigns.
        val rootView =  View.inflate(CommonUtils.getApp(), R.layout.setting_fragment_layout, null)
        bindViews(rootView)
        // refreshPageData overwrites the account placeholder right after this; the other two
        // labels are set only here.
        initPlaceholderText(rootView)
        refreshPageData()
        container.addView(rootView)
    }

    // 初始化占位文字
    private fun initPlaceholderText(root: View) {
        root.findViewById<TextView>(R.id.tvUserAccount).text = requireActivity().resources.getString(R.string.TemporaryUser)
        root.findViewById<TextView>(R.id.tvEndTimeStr).text = requireActivity().resources.getString(R.string.expireDateStr)
        root.findViewById<TextView>(R.id.tvNodeItemLine).text = requireActivity().resources.getString(R.string.binding)
    }

    private fun bindViews(root: View) {
        // 头部区域/用户信息区域
        userAccountText = root.findViewById(R.id.tvUserAccount)
        bindingShadow = root.findViewById(R.id.shadowBinding)
        aiGoCenterIcon = root.findViewById(R.id.aiGoCenter)
        // 时间
        endTimeText = root.findViewById(R.id.tvEndTime)
        // 列表
        settingRecycler = root.findViewById(R.id.rvSetting)
        // 充值
        topUpText = root.findViewById(R.id.tvTopUp)
        // 版本
        versionText = root.findViewById(R.id.tvVersion)

        // 用户中心
        userCenterShadow = root.findViewById(R.id.shadowUserCenter)

        // 事件绑定
        endTimeText.setOnClickListener { onEndTimeClick(it) }
        userCenterShadow.setOnClickListener { onUserCenterClick(it) }
        aiGoCenterIcon.setOnClickListener { onJiFeiCenterClick(it) }
        topUpText.setOnClickListener { onTopUpClick(it) }
        userAccountText.setOnClickListener { onUserAccountClick(it) }
        bindingShadow.setOnClickListener { onBindingClick(it) }
    }

    /**
     * Declared after bindViews but assigned inside it; like the other lateinit views, reading it
     * before init runs throws.
     */
    private lateinit var userCenterShadow: ShadowLayout


    // 事件处理
    private fun onUserCenterClick(view: View): Unit {
        // 点击用户中心 -> 跳转计费中心
        startActivity(Intent(requireActivity(), JiFeiCenterActivity::class.java))
    }

    /**
     * The icon and the user center card open the same JiFeiCenterActivity.
     */
    private fun onJiFeiCenterClick(view: View): Unit {
        // 点击图标 -> 跳转计费中心
        startActivity(Intent(requireActivity(), JiFeiCenterActivity::class.java))

    }

    private fun onTopUpClick(view: View): Unit {
        // 点击充值 -> 打开充值网页
        openRechargeWeb()
    }

    /**
     * Copies the stored username, not the label shown, so the VIP or temporary-user prefix is left
     * out.
     */
    private fun onUserAccountClick(view: View): Unit {
        // 点击账号 -> 复制账号到剪贴板
        val account = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", account)
        clipboard.setPrimaryClip(clip)
        RxToast.info(resources.getString(R.string.CopyToClipboard))
    }

    private fun onBindingClick(view: View): Unit {
        // 点击绑定 -> 选择邮箱/手机绑定
        showBandChooser()
    }

    /**
     * Each pick opens BandPhoneActivity and passes the dialog's isPhone flag through as an extra
     * of the same name.
     */
    private fun showBandChooser(): Unit {
        val bandChooser = DialogBandChoose(requireActivity())
        bandChooser.setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val intent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                intent.putExtra("isPhone", isPhone)
                startActivity(intent)
            }
        })
        bandChooser.show()
    }

    private fun openRechargeWeb() {
        // The cast assumes the host is MainActivity; only a detached fragment with a null activity
        // is skipped.
        if (activity != null) {
            (activity as MainActivity).goBackupRechargeWeb()
        }
    }

    // 账号有效期是否已过
    private fun isAccountExpired(): Boolean {
        // The stored expiry is compared against System.currentTimeMillis, so it is epoch
        // milliseconds. A value of zero or below counts as expired, and an expiry equal to now
        // still counts as valid. For example, validPeriod 1000 with now at 999 gives false, and
        // with now at 1001 it gives true.
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0L) {
            val nowTime = System.currentTimeMillis()
            com.cncat.vpn.common.log.Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            if (validPeriod >= nowTime) {
                return false
            }
        }
        return true
    }

    /**
     * Fills the header and expiry rows, then builds the grid. The type numbers 1 to 12 given to
     * the entries are what the click handler below switches on, so a new entry needs a matching
     * branch there.
     */
    private fun refreshPageData() {
        // 账号与VIP状态
        if (MainActivity.isVip()) {
            userAccountText.text = requireActivity().resources.getString(R.string.VIPMember) +MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)
        } else {
            userAccountText.text = requireActivity().resources.getString(R.string.TemporaryUser) +MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)
        }

        // 绑定按钮显示
        val accountCheck = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)
        // The bind button is hidden once the stored username already looks like an email address
        // or a phone number according to PayUtils, and is shown otherwise.
        bindingShadow.visibility = if (PayUtils.isEmail(accountCheck) || PayUtils.isPhoneNumber(accountCheck)) View.GONE else View.VISIBLE

        // 到期时间
        setExpireDate()

        // 版本号
        versionText.text = requireActivity().resources.getString(R.string.edition)+ "1.0.4.8.release.1011"

        // Insertion order is display order: the grid below fills two vertical columns row by row,
        // so entries 1 and 2 share the first row.
        settingPageList.add(
            SettingPageBean(
                type = 1,
                name = requireActivity().resources.getString(R.string.NoticeMessage),
                nameTips = requireActivity().resources.getString(R.string.NewMessage),
                imgSrc = R.drawable.setting_notice,
            )
        )
        settingPageList.add(
            SettingPageBean(
                type = 2,
                name = requireActivity().resources.getString(R.string.OnlineCustomerService),
                nameTips = requireActivity().resources.getString(R.string.csStr),
                imgSrc = R.drawable.setting_custom,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 3,
                name = requireActivity().resources.getString(R.string.VipSingIn),
                nameTips = requireActivity().resources.getString(R.string.VipSingInStr),
                imgSrc = R.drawable.setting_sing,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 4,
                name = requireActivity().resources.getString(R.string.LimitedTimeEvents),
                nameTips = requireActivity().resources.getString(R.string.LimitedTimeEventSer),
                imgSrc = R.drawable.setting_activity,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 5,
                name = requireActivity().resources.getString(R.string.PrivacyPolicy),
                nameTips = "",
                imgSrc = R.drawable.setting_privacy_policy,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 6,
                name = requireActivity().resources.getString(R.string.ServiceTerms),
                nameTips = "",
                imgSrc = R.drawable.setting_service_terms,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 7,
                name = requireActivity().resources.getString(R.string.source_switch),
                nameTips = requireActivity().resources.getString(R.string.sourceSwitchStr),
                imgSrc = R.drawable.setting_source_swithing,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 8,
                name = requireActivity().resources.getString(R.string.InitializationRepair),
                nameTips = requireActivity().resources.getString(R.string.InitializationRepairData),
                imgSrc = R.drawable.setting_initialization_repair,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 9,
                name = requireActivity().resources.getString(R.string.UploadErrorLog),
                nameTips = requireActivity().resources.getString(R.string.UploadErrorLogStr),
                imgSrc = R.drawable.setting_upload_error_log,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 10,
                name = requireActivity().resources.getString(R.string.exit),
                nameTips = requireActivity().resources.getString(R.string.ExitStr),
                imgSrc = R.drawable.setting_exit,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 11,
                name = requireActivity().resources.getString(R.string.deleteSter),
                nameTips = requireActivity().resources.getString(R.string.deleteName),
                imgSrc = R.drawable.setting_delete_user,
            )
        )

        settingPageList.add(
            SettingPageBean(
                type = 12,
                name = requireActivity().resources.getString(R.string.LanguageSwitching),
                nameTips = requireActivity().resources.getString(R.string.LanguageSwitchingStr),
                imgSrc = R.drawable.ic_application_language,
            )
        )

        val itemAdapter = SettingPageAdapter()
        itemAdapter.setSettingPageList(settingPageList,requireContext())
        settingRecycler.layoutManager = GridLayoutManager(CommonUtils.getApp(),2,LinearLayoutManager.VERTICAL,false)
        settingRecycler.adapter = itemAdapter
        // Dispatches on the entry's type; a null item or an unknown type does nothing.
        itemAdapter.setListener(object: SettingPageAdapter.SettingPageAdapterItemClick {
            override fun onItemClick(itemData: SettingPageBean?) {
                if (itemData != null) {
                    when (itemData.type) {
                        1 -> {
                            Utils.noticeShow(requireActivity())
                        }

                        2 -> {
                            //在线客服
                            Utils.fragmentStartIntent(requireActivity(), CustomerServiceWebView())
                        }

                        3 -> {
                            //Vip签到
                            mainViewModel.vipSign()
                        }

                        4 -> {
                            //限时活动
                            //优惠套餐
                            Utils.fragmentStartIntent(requireActivity(), ActivityActivity())
                        }

                        // Types 5 and 6 open the same ProtocolActivity and differ only in the
                        // agreement extra.
                        5 -> {
                            val intent = Intent(requireActivity(), ProtocolActivity::class.java)
                            intent.putExtra(BZYConstants.EXTRA_KEY_AGREEMENT, BZYConstants.EXTRA_PRIVACY_AGREEMENT)
                            startActivity(intent)
                        }

                        6 -> {
                            val intent = Intent(requireActivity(), ProtocolActivity::class.java)
                            intent.putExtra(BZYConstants.EXTRA_KEY_AGREEMENT, BZYConstants.EXTRA_USER_AGREEMENT)
                            startActivity(intent)
                        }

                        7 -> {
                            //切换源
                            showDomainList()
                        }

                        8 -> {
                            // 初始化修复
                            initializationRepair()
                        }

                        9 -> {
                            //错误日志上传
                            upErrorLog()
                        }
                        10 -> {
                            //用户退出账号
                            goLogOut()
                        }

                        11 -> {
                            //注销用户
                            Utils.fragmentStartIntent(requireActivity(), UserLogoutActivity())
                        }

                        12 -> {
                            //语言切换
                            showLanguageSheet()
                        }
                    }
                }
            }
        })

    }

    // 语言切换：底部弹窗列出三种语言，已保存的选择打勾
    private fun showLanguageSheet() {
        val bottomSheet = BottomSheetDialog(requireActivity(), R.style.BottomSheetDialog)
        val sheetView = View.inflate(requireActivity(), R.layout.language_switching_layout, null)
        // The stored key is one of the strings LanguageItemClickListener passes to updateActivity.
        // If nothing is stored, or anything else is, no entry starts ticked.
        val stored = MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")
        val languageList = listOf(
            LanguageInfoEntity(id = 1, language = "简体中文", isChoose = stored == "Chinese-CN"),
            LanguageInfoEntity(id = 2, language = "繁體中文", isChoose = stored == "Chinese-HK"),
            LanguageInfoEntity(id = 3, language = "English", isChoose = stored == "English")
        )
        val languageAdapter = LanguageAdapter()
        val rvLanguage = sheetView.findViewById<RecyclerView>(R.id.RvLanguage)
        rvLanguage.layoutManager = LinearLayoutManager(requireActivity())
        rvLanguage.adapter = languageAdapter
        languageAdapter.notifyAdapter(languageList, requireActivity())
        // The listener is given this fragment, the sheet and the live resources configuration
        // before it is attached, because it reads all three on the first tap.
        val clickListener = LanguageItemClickListener()
        clickListener.fragment = this
        clickListener.bottomSheet = bottomSheet
        clickListener.configuration = resources.configuration
        languageAdapter.setListener(clickListener)
        bottomSheet.setContentView(sheetView)
        bottomSheet.show()
    }

    // 初始化修复
    fun initializationRepair() {
         // Checks run in this order: expired account, then running acceleration. After that the
         // node cache is cleared before the subscription URL is checked, so an empty URL still
         // leaves the cache wiped.
         if(isAccountExpired()){
             RxToast.info(resources.getString(R.string.AccountExpired))
             return
         }


         if (HomeFragment.clashRunning) {
             RxToast.info("请关闭加速后在进行初始化操作")
             return
         }

        // 修复操作
        clearNodeCache()

        if (TextUtils.isEmpty(MainActivity.subUrl)) {
            RxToast.success(resources.getString(R.string.tooFast))
            return
        }
        // Shown on the main thread before the IO launch; the result branches below close it from
        // Dispatchers.Main. The fragment's lifecycleScope ends the repair if the page is destroyed.
        showLoading(resources.getString(R.string.UnderRepair),requireActivity())
        lifecycleScope.launch(Dispatchers.IO) {
              // Without a profile binder the repair stops here and closes the dialog on the main
              // thread.
              val binder = profileBinder ?: return@launch withContext(Dispatchers.Main) { hideLoading() }

              // Step 1: 清空所有配置
              val all = binder.queryAll()
              all.forEach {
                  com.cncat.vpn.common.log.Log.d("setting profile delete ==>${it.name}")
                  binder.delete(it.uuid)
              }

              // Step 2: 同步新配置

              val resultData: Unit? = withTimeoutOrNull(8.seconds) {
                  val subUrl = MainActivity.subUrl ?: return@withTimeoutOrNull null
                  goSub(subUrl)
              }
              // resultData is Unit only when goSub finished within the eight-second limit. A
              // timeout, or MainActivity.subUrl becoming null after the earlier check, leaves it
              // null and takes the timeout branch.
              if (resultData == null) {
                  Log.d("resultData", "resultData:$resultData")
                  // 超时处理
                  withContext(Dispatchers.Main) {
                      hideLoading()
                      RxToast.error(resources.getString(R.string.FixTimeout))
                  }
              } else {
                  Log.d("resultData", "resultData:$resultData")
                  withContext(Dispatchers.Main) {
                      hideLoading()
                      RxToast.info(resources.getString(R.string.RepairCompletedInit))
                  }
              }
        }
    }

    /**
     * Removes the selected node, the full node list and the profile subscription URL from MMKV;
     * MainActivity.subUrl in memory is left as it is.
     */
    fun clearNodeCache() {
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_SELECTED_NAME_KEY)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_All_ITEM_NAME_KEY)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.PROFILE_SUB_URL)
    }




    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")

        // mainViewModel is created here, scoped to this fragment, and handed to observe. Grid
        // types 3, 7 and 9 and the permission flow call it, so they depend on this having run.
        mainViewModel =  ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainViewModel)

    }

    /**
     * 显示过期时间
     */
    @SuppressLint("SimpleDateFormat")
    fun setExpireDate() {
        // Picks the date pattern from the saved language key when there is one, and from the
        // current configuration's language when there is not. English gets month/day/year;
        // anything else gets the year-month-day pattern with Chinese unit characters in the
        // default locale. An expired account shows the expired text instead, or "--" when the
        // fragment is not attached.
        val endDate : String?
        if(isAccountExpired()){
            endDate =   if (isAdded) resources.getString(R.string.AccountExpired) else "--"
        }else{
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            val languageInfoStr = MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")
            if (languageInfoStr.isNullOrEmpty()){
              if(resources.configuration.locale.language == "en"){
                  val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                  // validPeriod is a Long; SimpleDateFormat.format accepts it as a Number of epoch
                  // milliseconds.
                  endDate = formatter.format(validPeriod)
              }else{
                  val formatter = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                  endDate = formatter.format(validPeriod)
              }
            }else{
                if(languageInfoStr == "English"){
                    val formatter = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    endDate = formatter.format(validPeriod)
                }else{
                    val formatter = SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    endDate = formatter.format(validPeriod)
                }

            }

        }

        endTimeText.text  =  endDate

    }


    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }




    /**
     * Builds an OSS client from the temporary STS credentials in data and uploads only the first
     * path in filePath under objectPath. The caller checks that the list is non-empty, since
     * filePath[0] throws on an empty list. Progress goes to onUploadProgress, and the result goes
     * to aliOssUploadCallback, which receives the paths and this fragment.
     */
    fun uploadErrorLogs(data: ParamData, filePath:List<String>,objectPath:String) {
        val credentialProvider = OSSStsTokenCredentialProvider(data.credentials?.accessKeyId, data.credentials?.accessKeySecret, data.credentials?.securityToken)
        val oss = OSSClient(requireActivity(), "oss-cn-hongkong.aliyuncs.com", credentialProvider)
        Log.i("uploadForAliOss","filePath::::"+filePath[0])
        val put = PutObjectRequest("galdalio", objectPath, filePath[0])
        put.progressCallback = OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            onUploadProgress(request,currentSize,totalSize)
        }
        oss.asyncPutObject(put, aliOssUploadCallback(filePath,this))
    }

    /**
     * Only logs the byte counts; it does not touch the loading dialog.
     */
    private fun onUploadProgress(request: PutObjectRequest?, currentSize: Long, totalSize:Long):Unit {
        Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")
    }

     /**
      * Does nothing when no dialog was ever created or it is already hidden, so every failure path
      * can call it without checks. The dialog object is kept for reuse.
      */
     fun hideLoading(){

         // 判断loadingDialog 是否正在显示
         if(loadingDialog != null && loadingDialog!!.isShowing){
             loadingDialog!!.cancel()
         }
     }

    /**
     * Each response is cast to the type expected for its request. The subscription and sign-in
     * replies compare code with the string "1000", while the upload parameters reply compares it
     * with the Int 1000.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when(httpStatus.reqType){
            HttpReqType.GET_AIRNODES -> {
                val dataRsp = httpStatus.rsp as SubscriptionRsp
                if (dataRsp.code.equals("1000")) {
                    val url = dataRsp.data

                    Log.e("Data","机场URL：=***")
                    // An empty URL is dropped without a message. A non-empty one becomes
                    // MainActivity.subUrl, which initializationRepair later needs, and goSub runs
                    // on the IO dispatcher in the lifecycle scope.
                    if(url.isNotEmpty()){
                        MainActivity.subUrl = url
                        lifecycleScope.launch(Dispatchers.IO) {
                            goSub(url)
                        }
                    }

                } else {
                    RxToast.error(resources.getString(R.string.NodeAcquisitionFailed)+dataRsp.msg)
                }
            }

            HttpReqType.VIPSIGN -> {
                val signRsp = httpStatus.rsp as VipSignRsp
                if(signRsp.code.equals("1000")){
                    // The reward minutes fall back to 30 when data or signGiftmins is null. The
                    // template's literal "%d" is replaced as plain text, so with 45 minutes the
                    // placeholder becomes "45" and no other format specifiers are processed.
                    val signGift: Int = signRsp.data?.signGiftmins ?: 30
                    val signInTemplate =  resources.getString(R.string.SingInGive)
                    val signInText = signInTemplate.replace("%d",signGift.toString())
                    RxToast.success(signInText)
                    checkLogin()

                }else{
                    RxToast.error(resources.getString(R.string.CheckFailed)+signRsp.message)
                }
            }

            HttpReqType.UploadParameters -> {
                val uploadRsp = httpStatus.rsp as UploadParamData
                if(uploadRsp.code == 1000){
                    // The paths are gathered again here rather than reused from upErrorLog, so the
                    // uploaded file is whatever the CrashLog directory holds when the response
                    // arrives.
                    val dirFile = requireActivity().getExternalFilesDir("CrashLog")
                    if(dirFile != null){
                        val allFilePath = DataUtils.getAllFilePath(dirFile.path)
                        val data = uploadRsp.data
                        if(data!= null && allFilePath.isNotEmpty()){
                            val account = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")
                            // kk is hour 1–24, so 00:05:09 renders as 240509. account defaults to
                            // "", giving "app/errlog/_" followed by the stamp and ".txt".
                            val simpleDateFormat = SimpleDateFormat("yyyyMMddkkmmss",Locale.getDefault())
                            val stamp = simpleDateFormat.format(Date())
                            val objectPath = "app/errlog/"+account+"_${stamp}.txt"
                            uploadErrorLogs(data,allFilePath,objectPath)
                        }
                    }
                }else{
                    hideLoading()
                }

            }

            else ->{}
        }
    }

    /**
     * Only three request types react here; an upload parameters failure closes the dialog opened
     * by upErrorLog or by the permission grant.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when(httpStatus.reqType){

            HttpReqType.UploadParameters -> {
                hideLoading()
            }

            HttpReqType.CHECK_LOGIN -> {
                RxToast.error(resources.getString(R.string.QueryFailed))
            }

            HttpReqType.VIPSIGN -> {
                RxToast.error(resources.getString(R.string.CheckFailed)+httpStatus.msg)
            }

            else ->{}
        }


    }

    /**
     * The dialog is built once, with the context of the first call, and reused. Later calls only
     * change its message and show it if it is hidden. The message falls back to a built-in text
     * when str is empty.
     */
    fun showLoading(str: String,context: Context) {
        val textMsg = if (TextUtils.isEmpty(str)) "进行中..." else str
        if(loadingDialog == null){
            loadingDialog = RxDialogShapeLoading(context)
        }
        loadingDialog?.setMessage(textMsg)
        if (loadingDialog != null && !loadingDialog!!.isShowing) {
            loadingDialog!!.show()
        }
    }

    /**
     * Needs a MainActivity host; a detached fragment skips the call.
     */
    fun checkLogin() {
        if (activity != null) {
            (activity as MainActivity).goCheckLogin()
        }
    }

    // 选择线路
    fun showDomainList() {
        // SplashHelper is given mainViewModel, so this must run after onActivityCreated. The
        // callback's result goes to applyDomainChoice inside a new MainScope, which runs on the
        // main dispatcher. The try only covers exceptions thrown while the request is set up, not
        // ones inside that coroutine.
        try {
            val splashHelper = SplashHelper(mainViewModel)
            splashHelper.getHostWithFallback {
                MainScope().launch {
                    applyDomainChoice(it,this@SettingFragment)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 点击检查这个用户的到期时间
    fun onEndTimeClick(view: View): Unit {
        // Tapping the expiry row triggers the same login check that runs after a successful VIP
        // sign-in.
        checkLogin()
    }


    /**
     * Used on devices below Android 11, where upErrorLog sends the request here. On a full grant
     * it runs the same CrashLog check as upErrorLog. On denial it closes any loading dialog, and
     * with doNotAskAgain it also opens the app's permission settings. A partial grant does
     * nothing.
     */
    fun requestStoragePermission() {
        XXPermissions.with(this)
            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
            .permission(
                Permission.Group.STORAGE)
            .request(object : OnPermissionCallback {
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        // 跳转到权限设置界面
                        XXPermissions.startPermissionActivity(requireActivity(), permissions)
                        hideLoading()
                    } else {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        hideLoading()
                    }
                }

                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        showLoading(resources.getString(R.string.UploadingInProgress),requireActivity())
                        val dirFile = requireActivity().getExternalFilesDir("CrashLog")
                        if(dirFile  != null){
                            val allFilePath = DataUtils.getAllFilePath(dirFile.path)
                            if (allFilePath.isNotEmpty()) {
                                mainViewModel.getUploadParameters()
                            }else{
                                hideLoading()
                                RxToast.info(resources.getString(R.string.NoErrorLogs))
                            }
                        }else{
                            hideLoading()
                            RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        }
                    }
                }
            })
    }


    fun upErrorLog() {
        // On Android 11 and up, all-files access is checked first; without it the user is sent to
        // the system setting and has to tap the entry again afterwards. With access and at least
        // one file in CrashLog, getUploadParameters is requested, and the reply is handled in the
        // UploadParameters branches of httpSuccess and httpFailure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                // 上传错误日志
                showLoading(resources.getString(R.string.UploadingInProgress),requireActivity())
                val dirFile = requireActivity().getExternalFilesDir("CrashLog")
                if(dirFile  != null){
                    val allFilePath = DataUtils.getAllFilePath(dirFile.path)
                    if (allFilePath.isNotEmpty()) {
                        mainViewModel.getUploadParameters()
                    }else{
                        Log.i("checkPermission","allFilePath is empty")
                        hideLoading()
                        RxToast.info(resources.getString(R.string.NoErrorLogs))
                    }
                }else{
                    hideLoading()
                    RxToast.error(resources.getString(R.string.NoErrorLogs))
                }

            } else {
                // 申请存储权限
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                startActivity(intent)
                hideLoading()
            }
        } else {
            requestStoragePermission()
        }

    }

    /**
     * Persists the language key first, so setExpireDate and showLanguageSheet read the new value
     * after the restart, then pushes the locale into the resources configuration. The splash
     * screen is started with CLEAR_TASK and NEW_TASK, which clears the existing task, and the host
     * activity is finished.
     */
    fun updateActivity(language: String,locale: Locale){
        MMKV.defaultMMKV().encode(BZYConstants.languageInfo,language)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        conf.locale = locale
        res.updateConfiguration(conf, dm)
        val intent = Intent(requireActivity(), SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        requireActivity().finish()
    }


}
