/*
 * Runs the startup screen: after a one-time consent dialog it reads session secrets from the Clash
 * manager, makes sure a router host is known, and then checks an existing login or registers the
 * device, falling back to a captcha page in a WebView. Each network result arrives in httpSuccess
 * or httpFailure, which starts the next request: register leads to login, login to checkLogin,
 * checkLogin to the version check, and that to MainActivity or an update dialog. The companion
 * fields must be filled by initSession before doRegisterByEncryption sends anything. Login state,
 * tokens and flags persist in the default MMKV store between these steps.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.baidu.mobads.action.BaiduAction
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.wrap
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.SplashDialog
import com.galdalio.clash.vm.SplashAtyVM
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity is its own router: every branch ends in starting another activity and finishing
 * this one, in a retry dialog, or in waiting on a button or the captcha page.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity() {

    companion object {
        /**
         * Assigned only in initSession from Utils.getUniqueID, so any read before that throws; it
         * is the device id sent at registration and the fallback remembered username.
         */
        lateinit var username: String
        /**
         * Both stay empty until initSession reads them from the Clash manager, and
         * doRegisterByEncryption sends nothing while either one is empty.
         */
        var registerKey = ""
        var registerIv = ""
    }

    /**
     * Spinner overlay, shown while checkLogin runs and hidden while the captcha page is up.
     */
    private lateinit var pbLayout: View
    /**
     * Holds the login and register entries that are wired up only in the token branch of
     * routeByRegisterState.
     */
    private lateinit var actionLayout: View
    /**
     * Both buttons stay hidden until three seconds after the captcha page is shown; skip registers
     * without a captcha result.
     */
    private var skipButton: Button? = null
    private var registerButton: Button? = null
    private lateinit var mainLayout: RelativeLayout
    private var webView: WebView? = null
    private lateinit var webProgressBar: ProgressBar
    private lateinit var splashViewModel: SplashAtyVM
    /**
     * Dismissed when a registration or login check succeeds.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * Set by the captcha page through CaptchaJsInterface and added to the registration payload
     * when non-empty; nothing here clears it, so later retries send the same value.
     */
    var captchaVerifyParam = ""
    /**
     * Loaded once in onCreate and reused as the message of every retry dialog.
     */
    var errorTips = ""
    /**
     * Swaps the spinner for the captcha page loaded from the app's assets. The page reports back
     * through the object registered as CaptchaJsInterface, so that name must match the one the
     * page calls.
     */
    private fun setupWebView() {
        pbLayout.visibility = View.INVISIBLE
        webView?.visibility = View.VISIBLE
        // lifecycleScope cancels the delay when the activity is destroyed, so the buttons never
        // appear on a finished screen.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            Log.d("setWebView delay")
            skipButton?.visibility = View.VISIBLE
            registerButton?.visibility = View.VISIBLE
        }
        val webSettings: WebSettings? = webView?.settings
        WebView.setWebContentsDebuggingEnabled(true)
        webSettings?.useWideViewPort = true
        webSettings?.loadWithOverviewMode = true
        // Nothing the page loads is taken from the cache, so every display fetches fresh content.
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webView?.webViewClient = SplashWebViewClient()
        webView?.addJavascriptInterface(CaptchaJsInterface(), "CaptchaJsInterface")
        webView?.loadUrl("file:///android_asset/captcha.html")
    }

    /**
     * Shows the update dialog for one download URL. The three local flags carry download state
     * between listener callbacks: installApk runs as soon as a download completes, and an install
     * click repeats it only when a download has finished and none is running. An empty path shows
     * a toast and returns without routing, so the splash stays up.
     */
    private fun showUpdateDialog(
        downloadPath: String,
        downloadTitle: String,
        isForce: Boolean
    ) {
        if (TextUtils.isEmpty(downloadPath)) {
            RxToast.error(resources.getString(R.string.downloadEmpty))
            return
        }
        var illustrate = downloadTitle
        if (TextUtils.isEmpty(illustrate)) {
            // An empty description falls back to the generic new-version text.
            illustrate = resources.getString(R.string.NewVersion)
        }

        var isDownloading = false
        var isDownloaded = false
        var apkPath = ""
        val dialog = DialogAppVersion(
            this,
            illustrate,
            downloadPath,
            isForce,
            object : DialogAppVersion.OnDownloadListener {
                override fun onDownloadStart() {
                    isDownloading = true
                }

                override fun onDownloadComplete(path: String) {
                    isDownloading = false
                    isDownloaded = true
                    apkPath = path
                    installApk(path)
                }

                override fun onInstallClick() {
                    if (isDownloaded && !isDownloading) {
                        installApk(apkPath)
                    }
                }
            })
        // Declining an update that is not forced goes on as if there were none.
        dialog.setOnCancelListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        dialog.show()
    }

    // 公共方法：执行初始化操作
    fun initSession(){
        // Runs after consent. It fixes the device id, makes sure OAID is known to BaiduAction,
        // applies the saved language, then loads the secrets and picks the route.
        username = Utils.getUniqueID(this)
        MainApplication.initUtil()
        android.util.Log.i("SplashActOAID","OAID::"+MainApplication.OAID)
        val oaId = MainApplication.OAID
        // With no cached OAID the device is asked for one only when it supports OAID; on other
        // devices OAID stays empty and BaiduAction gets neither OAID nor privacy status.
        if (oaId.isEmpty()) {
            if (DeviceID.supportedOAID(this)) {
                MainApplication.OAID =   DeviceIdentifier.getOAID(this)
                BaiduAction.setOaid(MainApplication.OAID)
                BaiduAction.setPrivacyStatus(1)
            }
        } else {
            BaiduAction.setOaid(oaId)
            BaiduAction.setPrivacyStatus(1)
        }
        android.util.Log.i("SplashActOAID","OAID::"+MainApplication.OAID+":::oaId.isEmpty()::"+oaId.isEmpty())
        applyLanguage()
        // All routing lies past this check, so if MainApplication.app is null or getSingInfo
        // returns an empty result the method returns and the splash waits with no next step.
        val iClashManager = MainApplication.app?.let { ClashManager(it).wrap() as IClashManager }
        if (iClashManager != null) {
            // The !! throws if getSingInfo returns null; the first entry of its result is the
            // argument for every secret read below.
            var singInfo =   AESUtil.getSingInfo(this,"com.jsq.jifeng","SHA256")!!
            if (!singInfo.isEmpty()) {
                var strInfo =  singInfo[0]!!
                var ss1 = iClashManager.getSS1(strInfo)
                var ss2 = iClashManager.getSS2(strInfo)
                // registerKey and registerIv become the second and third arguments of
                // AESUtil.RegisterEncrypt; KEY2 and IV2 are kept in MainApplication for other
                // code.
                var rKey= iClashManager.getRegisterKey(strInfo)
                registerKey = rKey
                registerIv = iClashManager.getRegisterKiv(strInfo)
                MainApplication.KEY2 = ss1
                MainApplication.IV2 = ss2
                // With no stored router hosts, routing waits until getHostWithFallback delivers a
                // host, which is handed to onHostResolvedAction on a main-thread scope. With hosts
                // already stored the lookup still runs, its result is ignored, and routing starts
                // at once with registration allowed.
                val domainSet = MMKV.defaultMMKV().decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST)
                val splashHelper = SplashHelper(splashViewModel)
                if (domainSet == null || domainSet.isEmpty()) {
                    splashHelper.getHostWithFallback { unlockHost ->
                        MainScope().launch{
                            onHostResolvedAction(unlockHost,this@SplashActivity)
                        }
                    }
                } else {
                    splashHelper.getHostWithFallback { }
                    routeByRegisterState(true)
                }
            }

        }
    }

    /**
     * Called from onCreate directly, or from the consent dialog once it is confirmed.
     */
    fun start() {
        initSession()
    }

    /**
     * Chooses the next step from the stored registration flag. A registered device shows the
     * spinner, hides both buttons and calls checkLogin, whose result comes back through
     * httpSuccess or httpFailure. An unregistered device registers at once when isNeedRegister is
     * true, otherwise the captcha page is shown and registration waits for the page or the skip
     * button.
     */
    fun routeByRegisterState(isNeedRegister: Boolean) {
        if ("1011".length > 0) {
            val isRegistered =
                MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_IS_REGISTER, false)
            if (isRegistered) {
                pbLayout.visibility = View.VISIBLE
                skipButton?.visibility = View.INVISIBLE
                registerButton?.visibility = View.INVISIBLE
                splashViewModel.checkLogin()
            } else {
                if (isNeedRegister) {
                    doRegisterByEncryption()
                } else {
                    setupWebView()
                }
            }
        } else {
            // A registered device with a stored token checks the login, one without a token goes
            // to LoginActivity, and an unregistered device waits on the login and register
            // entries.
            val token: String? = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_TOKEN)

            actionLayout.visibility = View.VISIBLE
            pbLayout.visibility = View.INVISIBLE
            skipButton?.visibility = View.INVISIBLE
            registerButton?.visibility = View.INVISIBLE
            val isRegistered = MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_IS_REGISTER, false)
            if (isRegistered) {
                if (!token.isNullOrEmpty()) {
                    actionLayout.visibility = View.GONE
                    pbLayout.visibility = View.VISIBLE
                    splashViewModel.checkLogin()
                } else {
                    goLogin()
                }
            } else {
                findViewById<View>(R.id.rl_action_login).setOnClickListener {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                findViewById<View>(R.id.rl_action_register).setOnClickListener {
                    startActivity(Intent(this, RegisterActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Order matters: the view model is created and observed before start can send a request, and
     * every lateinit view is bound before start because the routing code touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //透明导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)
        errorTips = resources.getString(R.string.splashErrorTips)
        splashViewModel = ViewModelProvider(this)[SplashAtyVM::class.java]
        observe(this@SplashActivity, splashViewModel)
        setContentView(R.layout.layout_splash_activity)
        mainLayout = findViewById(R.id.rlMain)
        pbLayout = findViewById(R.id.rl_pb)
        actionLayout = findViewById(R.id.ll_action)
        webView = findViewById<WebView>(R.id.webView)
        webProgressBar = findViewById(R.id.pb_web)
        skipButton = findViewById(R.id.but_skip)
        registerButton = findViewById(R.id.but_register)
        skipButton?.setOnClickListener { doRegisterByEncryption() }
        registerButton?.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
        // The consent dialog returns on every launch until it is confirmed once; confirming stores
        // the flag and starts, cancelling finishes the activity, so nothing in start runs without
        // consent.
        val isSplashFirst = MMKV.defaultMMKV().decodeBool(BZYConstants.is_splash_first, false)
        if (!isSplashFirst) {
            val dialog =  SplashDialog(this)
            dialog.showDialog(this)
            dialog.setOnDialogClickListener(object : SplashDialog.DialogListener {
                override fun onConfirmClicked() {
                    MMKV.defaultMMKV().encode(BZYConstants.is_splash_first, true)
                    dialog.dismissDialog()
                    start()
                }

                override fun onCancelClicked() {
                    dialog.dismissDialog()
                    finish()
                }
            })

        } else {
            start()
        }
    }

    /**
     * Saves the choice under languageInfo and changes the locale of this activity's resources; the
     * saved string is what applyLanguage matches on the next launch.
     */
    fun updateLanguage(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode(BZYConstants.languageInfo, language)
        val config = resources.configuration
        val dm = resources.displayMetrics
        config.locale = locale
        resources.updateConfiguration(config, dm)
    }

    /**
     * Only the three exact strings written by updateLanguage are recognised; an empty or unknown
     * value leaves the system locale in place.
     */
    fun applyLanguage() {
        val language = MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")
        if (language == null || language.isEmpty()) {
            return
        }
        when (language) {
            "Chinese-CN" -> {
                updateLanguage("Chinese-CN", Locale.CHINA)
            }

            "Chinese-HK" -> {
                updateLanguage("Chinese-HK", Locale("zh", "HK"))
            }

            "English" -> {
                updateLanguage("English", Locale.ENGLISH)
            }
        }
    }

    fun goLogin() {
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        finish()
    }

    /**
     * The result lands in the App_VERION_CHECK branch of httpSuccess, which decides between an
     * update dialog and MainActivity.
     */
    fun checkAppVersion() {
        splashViewModel.appCheck()
    }

    /**
     * Builds, encrypts and sends the registration request. It is synchronized because the skip
     * button, retry dialogs, failure handling and the JavaScript bridge thread can all call it.
     */
    @Synchronized
    fun doRegisterByEncryption() {
        // A missing user agent, or one under five characters (for example an empty string of
        // length 0), is replaced by the default WebView user agent.
        var userAgent = System.getProperty("http.agent")
        android.util.Log.i("SplashRegister","userAgent::"+userAgent)
        val agent = if (userAgent != null) {
            if (userAgent.isEmpty() || userAgent.length < 5) {
                WebView(this).settings.userAgentString
            } else {
                userAgent
            }
        } else {
            WebView(this).settings.userAgentString
        }
        var oaId =  MainApplication.OAID
        android.util.Log.i("SplashRegister","OAID::"+MainApplication.OAID+"oaId.isEmpty()::"+oaId.isEmpty()+"userAgent::"+agent)
        val equipmentModel = Utils.getEquipmentModel()
        android.util.Log.i("equipmentModel","equipmentModel::"+equipmentModel)
        // OAID is tried again here because initSession may have left it empty; a value found is
        // cached in MainApplication for later calls.
        if (oaId.isEmpty()) {
            if (DeviceID.supportedOAID(MainApplication.app)) {
                oaId = DeviceIdentifier.getOAID(MainApplication.app)
                MainApplication.OAID = oaId
                android.util.Log.i("doRegisterByEncryption","aOaId::"+oaId+"oaId::"+oaId+"OAID::"+MainApplication.OAID)
            }
        }
        // The payload carries the default password in both password fields, the device id from
        // username, the user agent, OAID, model and fixed values for the other fields.
        var jsonObject =  JsonObject()
        jsonObject.addProperty("password", BZYConstants.defaultPassword)
        jsonObject.addProperty("checkPassword", BZYConstants.defaultPassword)
        jsonObject.addProperty("invitationCode", "1011")
        jsonObject.addProperty("clientIp", "127.0.0.1")
        jsonObject.addProperty("from", "5")
        jsonObject.addProperty("androidDevice", username)
        jsonObject.addProperty("userAgent", agent)
        jsonObject.addProperty("oaid", oaId)
        jsonObject.addProperty("equipmentModel",equipmentModel)
        jsonObject.addProperty("pkg", "com.jsq.jifeng")

        if (captchaVerifyParam.isNotEmpty()) {
            jsonObject.addProperty("captchaVerifyParam", captchaVerifyParam)
        }

        // The JSON string is encrypted with registerKey and registerIv, turned into hex and sent
        // as the single field data; if either secret is empty the method returns with no request
        // and no callback.
        if (registerKey.isNotEmpty() && registerIv.isNotEmpty()){
            var postStr =   jsonObject.toString()
            var hexData =  AESUtil.RegisterEncrypt(postStr,registerKey,registerIv)
            var body =  mutableMapOf("data" to AESUtil.byteArrayToHexStr(hexData))
            splashViewModel.registerByEncryption(body)
        }
    }

    /**
     * Failure handler for each request type; other types are ignored.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                pbLayout.visibility = View.GONE
                webProgressBar.visibility = View.INVISIBLE
                Log.d("httpFailure  HttpReqType.REGISTER")
                // When switchServer returns true the registration is sent again at once, and every
                // new failure returns here, so retries continue while it keeps returning true;
                // otherwise the user picks retry or cancel, and cancel finishes the activity.
                if (switchServer()) {
                    doRegisterByEncryption()
                    return
                }
                val dialog=  MaterialDialog(this)
                dialog.message(text = errorTips)
                dialog.positiveButton(R.string.retry) {
                    doRegisterByEncryption()
                }
                dialog.negativeButton(R.string.cancel) {
                    it.dismiss()
                    finish()
                }
                dialog.show()
            }

            HttpReqType.LOGIN -> {
                val dialog =  MaterialDialog(this)
                dialog.message(text = errorTips)
                dialog.positiveButton(R.string.confirm) {
                    // The retry encrypts username, the device id, rather than the remembered
                    // username that a successful registration logs in with.
                    val user =  AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                    val password =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(BZYConstants.defaultPassword))
                    splashViewModel.login(user, password)
                }
                dialog.negativeButton(R.string.cancel) {
                    it.dismiss()
                    finish()
                }
                dialog.show()
            }

            HttpReqType.CHECK_LOGIN -> {
                Log.d("httpFailure  HttpReqType.CHECK_LOGIN")
                // This toast appears on every failed login check, before either switching servers
                // and checking again or going to LoginActivity.
                RxToast.error("检测到网络异常,请尝试切换其他地址.")
                if (switchServer()) {
                    splashViewModel.checkLogin()
                    return
                }
                goLogin()
            }

            else -> {}
        }
    }

    /**
     * Success handler that drives the chain: register, then login, then checkLogin, then the
     * version check, then MainActivity or an update dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.App_VERION_CHECK -> {
                val appVersionRsp = httpStatus.rsp as AppVersionCheckRsp
                Log.i("App_VERION_CHECK ==>$appVersionRsp")
                // Only a 200 response can show an update, and a forced update wins over an
                // optional one. A flagged update with an empty versionPath, or a 200 with null
                // data, does nothing and the splash stays; a non-200 code or no update goes
                // straight to MainActivity.
                if (appVersionRsp.code == 200) {
                    appVersionRsp.data?.let {
                        if (it.isForce) {
                            if (!TextUtils.isEmpty(it.versionPath)) {
                                showUpdateDialog(
                                    it.versionPath!!,
                                    it.illustrate ?: "",
                                    true
                                )
                            }
                        } else if (it.isUpgrade) {
                            if (!TextUtils.isEmpty(it.versionPath)) {
                                showUpdateDialog(
                                    it.versionPath!!,
                                    it.illustrate ?: "",
                                    false
                                )
                            }
                        } else {
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }

            HttpReqType.REGISTER -> {
                dialogDoMainChoose?.dismiss()
                val registerRsp = httpStatus.rsp as RegisterRsp
                // Either of these codes counts as a successful registration: the phone number is
                // remembered if returned, otherwise the device id, and then the default password
                // and flags are stored.
                if (registerRsp.code == "10000" || registerRsp.code == "200") {
                    registerRsp.data?.also {
                        if (it.phoneNumber.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                        } else {
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, it.phoneNumber)
                        }
                    } ?: let {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                    }

                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD, BZYConstants.defaultPassword)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_IS_REGISTER, true)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_NOTE_DEFAULT_PSW, true)
                    // Login uses the remembered username just stored, so a returned phone number
                    // is the one encrypted, not the device id.
                    val user = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)))
                    val password =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(BZYConstants.defaultPassword))
                    // A missing INITIALIZATION flag reads as true and is written as true; a stored
                    // false is left alone.
                    val isInitialization =
                        MMKV.defaultMMKV().decodeBool(BZYConstants.INITIALIZATION, true)
                    if (isInitialization) {
                        MMKV.defaultMMKV().encode(BZYConstants.INITIALIZATION, true)
                    }
                    splashViewModel.login(user, password)
                } else if (registerRsp.code == "20062") {
                    registerRsp.message?.let {
                        RxToast.error(it)
                    }
                    registerRsp.data?.also {
                        if (it.phoneNumber.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                        } else {
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, it.phoneNumber)
                        }
                    } ?: let {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                    }
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else if (registerRsp.code == "403") {
                    webProgressBar.visibility = View.INVISIBLE
                    registerRsp.message?.let {
                        RxToast.error(it)
                    }
                    // The listener returns false, so touches are not consumed and still reach the
                    // page.
                    webView?.setOnTouchListener { v: View?, event: MotionEvent? -> false }
                } else {
                    val dialog = MaterialDialog(this)
                    dialog.message(text = errorTips)
                    dialog.positiveButton(R.string.retry) {
                        doRegisterByEncryption()
                    }
                    dialog.negativeButton(R.string.cancel) {
                        it.dismiss()
                        finish()
                    }
                    dialog.show()
                }
            }

            // Only a LoginRsp with code 1000 stores the VPN token, the other token and the user
            // id, then checks the login; any other code offers a retry, and a response of another
            // type is ignored.
            HttpReqType.LOGIN -> {
                val rspInfo = httpStatus.rsp
                if (rspInfo is LoginRsp) {
                    if (rspInfo.code == "1000") {
                        val mmkv = MMKV.defaultMMKV()
                        Log.i(" HttpReqType.LOGIN token ==> ***")
                        mmkv.encode(BZYConstants.MMKV_KEY_TOKEN, rspInfo.data.vpnToken)
                        mmkv.encode(BZYConstants.MMKV_KEY_PH_TOKEN, rspInfo.data.phToken)
                        mmkv.encode(BZYConstants.MMKV_KEY_USER_ID, rspInfo.data.userId)
                        splashViewModel.checkLogin()
                    } else {
                        val dialog =  MaterialDialog(this)
                        dialog.message(text = errorTips)
                        dialog.positiveButton(R.string.retry) {
                            val user =
                                AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                            val password =
                                AESUtil.byteArrayToHexStr(AESUtil.encrypt(BZYConstants.defaultPassword))
                            splashViewModel.login(user, password)
                        }
                        dialog.negativeButton(R.string.cancel) {
                            it.dismiss()
                            finish()
                        }
                        dialog.show()
                    }
                }
            }

            // A non-zero code sends the user to log in; otherwise the user info is cached and its
            // fields stored, with null values stored as expired true, period 0, isPerfect true and
            // empty strings, before the version check.
            HttpReqType.CHECK_LOGIN -> {
                dialogDoMainChoose?.dismiss()
                val checkLoginRsp = httpStatus.rsp as CheckLoginRsp
                if (checkLoginRsp.code != 0) {
                        goLogin()
                        return
                    }
                Log.d("splash CHECK_LOGIN==>")
                checkLoginRsp.data?.also {
                    MainApplication.userInfo = it
                }
                val isExpired =
                    checkLoginRsp.data?.expired
                val isPerfect =
                    checkLoginRsp.data?.isPerfect
                val userCommand =
                    checkLoginRsp.data?.userCommand
                val logSwitch =
                    checkLoginRsp.data?.logSwitch
                val expiryDateMMkv = MMKV.defaultMMKV()
                expiryDateMMkv.encode("expired", isExpired ?: true)
                expiryDateMMkv.encode("vpn_valid_period", checkLoginRsp.data?.vpnExpireTime ?: 0L)
                expiryDateMMkv.encode(BZYConstants.MMKV_KEY_IS_PERFECT, isPerfect ?: true)
                expiryDateMMkv.encode(BZYConstants.MMKV_KEY_VPN_UserCommand, userCommand ?: "")
                expiryDateMMkv.encode(BZYConstants.MMKV_KEY_VPN_LogSwitch, logSwitch ?: "")
                checkAppVersion()
            }

            else -> {}
        }
    }

    /**
     * On Android 7.0 and up the file is shared through FileProvider with the authority
     * packageName.fileprovider, which must match a provider declared in the manifest or
     * getUriForFile throws; older versions use a plain file URI.
     */
    fun installApk(filePath: String) {
        val apkFile = File(filePath)
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                apkFile
            )
        } else {
            Uri.fromFile(apkFile)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Assigning flags replaces any earlier ones, so the read grant has to be added after this
        // line.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // 如果是7.0以上，授给应用临时URI权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    /**
     * Bridge object called by the captcha page. getVerifyResult runs on the WebView's JavaScript
     * thread: it stores the result, starts captchaVerify in a coroutine without waiting for it,
     * sends the registration with the new value at once, and returns true to the page.
     */
    inner class CaptchaJsInterface {
        @JavascriptInterface
        @SuppressLint("ClickableViewAccessibility")
        fun getVerifyResult(verifyResult: String): Boolean {
            Log.d("verifyResult==>$verifyResult")
            captchaVerifyParam = verifyResult
            launch {
                captchaVerify(this@SplashActivity)
            }
            doRegisterByEncryption()
            return true
        }
    }

}
