/*
 * Drives the login screen: it restores remembered credentials and checkbox states from MMKV,
 * validates input, AES-encrypts the username, password and OAID into hex strings, and hands them
 * to LoginAtyVM. Request results come back through the base class's httpLoading, httpSuccess and
 * httpFailure overrides, keyed by HttpReqType. A successful LOGIN stores tokens and chains to
 * checkLogin, and a successful CHECK_LOGIN stores account state and opens MainActivity. A failed
 * LOGIN asks SplashHelper for a fallback host and offers a dialog that retries with the encrypted
 * fields kept on the activity. GETAPPVERION results may open an update dialog that downloads
 * through SplashAtyVM and installs the APK.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import com.cncat.vpn.common.log.Log as CommonLog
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
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM
import com.galdalio.clash.webview.CustomerServiceWebView

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import java.io.File

/**
 * 登录界面
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Issues the login, check-login and version requests; it is created in onCreate, so using it
     * earlier throws.
     */
    lateinit var loginViewMode: LoginAtyVM
    /**
     * Used only for the host fallback after a failed login and for downloading update packages.
     */
    lateinit var splashAtyVM: SplashAtyVM
    lateinit var usernameEt: EditText
    lateinit var passwordEt: EditText
    lateinit var usernameErrorTv: TextView
    lateinit var passwordErrorTv: TextView
    /**
     * Created lazily by showLoginLoading and then reused, so LOGIN and the chained CHECK_LOGIN
     * share one dialog. It stays up until a failure or the check-login reply dismisses it.
     */
    var rxDialogShapeLoading: RxDialogShapeLoading? = null

    lateinit var rememberPasswordCB: CheckBox
    lateinit var userAgreementCB: CheckBox

    /**
     * Set only after validation in onClick and read when LOGIN succeeds to remember the name; as a
     * lateinit, it throws if a success arrives before any login tap.
     */
    lateinit var loginUserName: String
    lateinit var tvRegister: TextView

    /**
     * Hex strings cached from the last login tap, so the retry buttons in the domain dialog can
     * resend the same request without reading the fields again.
     */
    var encryptedUsername = ""
    var encryptedPassword = ""
    var encryptedOaid = ""

    /**
     * When empty, onRegisterClick opens the in-app RegisterActivity; otherwise the URL is handed
     * to ACTION_VIEW.
     */
    var externalUrl = ""

    lateinit var tvPrivacyPolicy: TextView
    lateinit var tvServiceTerms: TextView
    /**
     * Moves focus to the failing field and asks the input method to show the keyboard implicitly;
     * each validation failure in onClick calls it.
     */
    private fun focusAndShowKeyboard(editText: EditText) {
        editText.requestFocus()
        val inputMethodManager =
            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Binds views, restores saved state and wires listeners. Each listener is attached after
     * isChecked is restored, so the restore itself does not fire the change handlers and rewrite
     * MMKV.
     */
    private fun initViews() {
        userAgreementCB = findViewById(R.id.cb_user_agreement)
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy)
        tvServiceTerms = findViewById(R.id.tvServiceTerms)
        // 设置隐私政策点击事件
        tvPrivacyPolicy.setOnClickListener { this.onPrivacyPolicyClick(it) }

        // 设置服务条款点击事件
        tvServiceTerms.setOnClickListener { this.onServiceTermsClick(it) }
        // An account passed in the intent wins; the remembered username fills the field only when
        // that extra is null or empty.
        var username = intent.getStringExtra(BZYConstants.EXTRA_Bind_Account)
        val rememberUsername = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME)
        if (TextUtils.isEmpty(username)) {
            username = rememberUsername
        }
        // Unchecking remember and a login tap with remember off both remove this key, so the field
        // is filled only if the key survived.
        val rememberPassword = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD)
        usernameEt = findViewById(R.id.et_username)
        usernameEt.setText(username)
        passwordEt = findViewById(R.id.et_password)
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot() // 设置为大号实心点密码掩码
        passwordEt.setText(rememberPassword)
        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)

        // 恢复记住密码复选框的状态
        val rememberIsChecked = MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_REMEMBER_IS_CHECKED, true)
        // The remember flag defaults to true when never saved, while the agreement flag below is
        // read without an explicit default, so a fresh install starts with remember on.
        rememberPasswordCB = findViewById(R.id.cb_remember_password)

        rememberPasswordCB.setTextColor(Color.parseColor("#828282"))
        rememberPasswordCB.isChecked = rememberIsChecked
        rememberPasswordCB.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            this.onRememberCheckedChanged(
                buttonView,
                isChecked
            )
        }


        // 恢复用户协议复选框的状态
        val userAgreementIsChecked = MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_USER_AGREEMENT_IS_CHECKED)
        userAgreementCB.setTextColor(Color.parseColor("#CCCCCC"))

        userAgreementCB.isChecked = userAgreementIsChecked
        userAgreementCB.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            this.onUserAgreementCheckedChanged(
                buttonView,
                isChecked
            )
        }


        // Toggles between plain text and the large-dot mask; see PasswordVisibilityListener.
        val passwordHideCheckBox = findViewById<CheckBox>(R.id.cb_password_hide)
        passwordHideCheckBox.setOnCheckedChangeListener(PasswordVisibilityListener())

        // These four ids route through onClick; tvRegister below uses its own handler, which can
        // open an external URL instead.
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_kefu).setOnClickListener(this)
        tvRegister = findViewById(R.id.tvRegister)
        // 设置注册点击事件
        tvRegister.setOnClickListener { this.onRegisterClick(it) }
    }

    /**
     * Opening either policy ticks the agreement box first, and its listener then also saves the
     * agreed flag to MMKV.
     */
    private fun onPrivacyPolicyClick(view: View) {
        if (!userAgreementCB.isChecked) {
            userAgreementCB.isChecked = true
        }

        val intent = Intent(this, ProtocolActivity::class.java)
        intent.putExtra(BZYConstants.EXTRA_KEY_AGREEMENT, BZYConstants.EXTRA_PRIVACY_AGREEMENT)
        startActivity(intent)

    }

    /**
     * Same as onPrivacyPolicyClick, but passes the user agreement extra to ProtocolActivity.
     */
    private fun onServiceTermsClick(view: View) {
        if (!userAgreementCB.isChecked) {
            userAgreementCB.isChecked = true
        }
        val intent = Intent(this, ProtocolActivity::class.java)
        intent.putExtra(BZYConstants.EXTRA_KEY_AGREEMENT, BZYConstants.EXTRA_USER_AGREEMENT)
        startActivity(intent)

    }

    /**
     * Saves the remember choice at once; turning it off also deletes the stored password, while
     * the stored username is kept.
     */
    private fun onRememberCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD)
            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_IS_CHECKED, false)
            rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
        } else {
            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_IS_CHECKED, true)
            rememberPasswordCB.setTextColor(Color.parseColor("#4F4F4F"))
        }
    }


    /**
     * Mirrors the box into MMKV so initViews can restore it; the login tap refuses to send while
     * it is unchecked.
     */
    private fun onUserAgreementCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_USER_AGREEMENT_IS_CHECKED, false)
            userAgreementCB.setTextColor(Color.parseColor("#CCCCCC"))
        } else {
            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_USER_AGREEMENT_IS_CHECKED, true)
            userAgreementCB.setTextColor(Color.parseColor("#CCCCCC"))
        }
    }

    /**
     * Checked shows the password as plain text; unchecked restores the big-dot mask.
     */
    inner class PasswordVisibilityListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordEt.transformationMethod = PasswordTransformationMethodBigDot() // 恢复为大号实心点
            }
            // Swapping the transformation method moves the caret, so it is put back at the end of
            // the text afterwards.
            passwordEt.setSelection(passwordEt.text.length)
        }
    }


    /**
     * RegisterActivity replaces this screen through finish(), whereas an external URL leaves the
     * login screen in the back stack.
     */
    private fun onRegisterClick(view: View) {
        if (TextUtils.isEmpty(externalUrl)) {
            startActivity(Intent(applicationContext, RegisterActivity::class.java))
            finish()
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)))
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so several paths can
     * call it in a row.
     */
    fun dismissLoading() {
        rxDialogShapeLoading?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
    }


    /**
     * Reuses one dialog and only updates its message if it is already showing, so the LOGIN and
     * CHECK_LOGIN loading states don't stack dialogs.
     */
    fun showLoginLoading(content: String) {
        val dialog = rxDialogShapeLoading ?: RxDialogShapeLoading(this).also { rxDialogShapeLoading = it }
        dialog.setMessage(content)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Kept across failures so that a second failed login reuses the same dialog instead of opening
     * another.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null

    /**
     * Only LOGIN and CHECK_LOGIN failures are handled here; other request types get just the base
     * class behaviour.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            // A failed login triggers a host lookup; the callback's result chooses between the
            // host choice dialog and a plain error toast.
            SplashHelper(splashAtyVM).getHostWithFallback { success ->
                MainScope().launch {
                    // Runs inside MainScope, whose dispatcher is the main thread, so the dialog
                    // and toast are touched on the UI thread whatever thread calls back.
                    dismissLoading()
                    if (success) {
                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose = DialogDoMainChoose(this@LoginActivity)
                        }
                        // The listeners are attached each time, but show is called only when the
                        // dialog is not already visible.
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                            dialogDoMainChoose?.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {

                                override fun cancel() {
                                    CommonLog.d("tryButton CHECK_LOGIN cancel")
                                    dialogDoMainChoose?.dismiss()
                                }

                                // Both retry routes resend the cached encrypted fields and leave
                                // the dialog open; the next outcome comes back through the same
                                // http callbacks.
                                override fun tryButton() {
                                    loginViewMode.login(
                                        encryptedUsername,
                                        encryptedPassword,
                                        encryptedOaid
                                    )
                                }
                            })
                            dialogDoMainChoose?.setOnListItemListener(object :
                                DialogDoMainChoose.OnListItemListener {
                                override fun listItemClick() {
                                    loginViewMode.login(encryptedUsername, encryptedPassword, encryptedOaid)
                                }
                            })
                            dialogDoMainChoose?.show()

                        }

                    } else {
                        RxToast.error(resources.getString(R.string.LoginException))
                    }
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // A check-login failure only reports the error; the tokens saved by the LOGIN step
            // stay in MMKV.
            dismissLoading()
            Log.e("LoginActivity", resources.getString(R.string.LoginException) + httpStatus.msg)
            RxToast.error(resources.getString(R.string.LoginException))
        }
    }

    /**
     * Both request types show the same message; because showLoginLoading reuses the dialog, the
     * chained check-login just keeps it visible.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            this.showLoginLoading(resources.getString(R.string.LoggingIn))
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            this.showLoginLoading(resources.getString(R.string.LoggingIn))
        }
    }

    /**
     * LOGIN success chains into CHECK_LOGIN, and only CHECK_LOGIN success leaves the screen;
     * GETAPPVERION decides about updates.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            val rsp = httpStatus.rsp
            // 只记录返回码，不把令牌写进日志
            CommonLog.d("HttpReqType.LOGIN rsp==>${(rsp as? LoginRsp)?.code}")
            if (rsp is LoginRsp) {
                // Only the string code "1000" counts as success. Any other code, for example
                // "1002" with an empty message, shows "(1002)" followed by the LoginFailed text.
                if (rsp.code == "1000") {
                    val mmkv = MMKV.defaultMMKV()
                    mmkv.encode(BZYConstants.MMKV_KEY_TOKEN, rsp.data.vpnToken)
                    mmkv.encode(BZYConstants.MMKV_KEY_PH_TOKEN, rsp.data.phToken)
                    mmkv.encode(BZYConstants.MMKV_KEY_USER_ID, rsp.data.userId)
                    mmkv.encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, loginUserName)
                    mmkv.encode(BZYConstants.MMKV_KEY_IS_REGISTER, true)
                    // The loading dialog is not dismissed here; it stays up until the CHECK_LOGIN
                    // reply arrives.
                    loginViewMode.checkLogin()

                } else {
                    dismissLoading()
                    RxToast.error("(${rsp.code})${if (rsp.message.isNullOrEmpty()) resources.getString(R.string.LoginFailed) else rsp.message}", 1)
                }
            }

        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            dismissLoading()
            val rsp = httpStatus.rsp as? CheckLoginRsp
            if (rsp != null) {
                // A null code counts as failure, so only an explicit 0 goes on.
                if (rsp.code == null || rsp.code != 0) {
                    dismissLoading()
                    RxToast.error(
                        "(${rsp.code})${
                            if (rsp.msg.isNullOrEmpty()) resources.getString(
                                R.string.CheckLoginFailure
                            ) else rsp.msg
                        }",
                        1
                    )
                    return
                }
                // When data is absent, setUserInfo is skipped and any earlier user info is left
                // unchanged.
                rsp.data?.let { data ->
                    MainApplication.setUserInfo(data)
                }

                // Missing data falls back to expired true, perfect true, an empty command and a
                // period of 0. A reply with code 0 and no data still stores these values and opens
                // MainActivity.
                val expired = rsp.data?.expired ?: true
                val perfect = rsp.data?.isPerfect ?: true
                val userCommand = rsp.data?.userCommand ?: ""

                val mmkv = MMKV.defaultMMKV()
                mmkv.encode("expired", expired)
                // These plain string keys sit beside the BZYConstants keys, so any reader must use
                // the same literals.
                mmkv.encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                mmkv.encode(BZYConstants.MMKV_KEY_IS_PERFECT, perfect)
                mmkv.encode(BZYConstants.MMKV_KEY_VPN_UserCommand, userCommand)
                gotoMain()
            }
        }else if (httpStatus.reqType == HttpReqType.GETAPPVERION)
        {
            //检测版本升级
            val rsp = httpStatus.rsp as AppVersionCheckRsp
            CommonLog.i("appVersionCheck ==>$rsp")
            // Only an Int code of 200 is acted on, unlike the string "1000" that LOGIN checks.
            if (rsp.code != null && rsp.code == 200) {
                rsp.data?.let { data ->
                    //强制更新
                    if (data.isForce) {
                        // A forced update is offered whenever a path is present; otherwise
                        // isUpgrade must also be true. For example, isForce false, isUpgrade true
                        // and a path show a dismissible dialog, while an empty path shows nothing.
                        if (!TextUtils.isEmpty(data.versionPath)) {
                            showUpdateDialog(
                                data.versionPath,
                                data.illustrate,
                                true
                            )
                        }
                    } else {
                        if (data.isUpgrade) {
                            if (!TextUtils.isEmpty(data.versionPath)) {
                                showUpdateDialog(
                                    data.versionPath,
                                    data.illustrate,
                                    false
                                )
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The download state lives in local vars captured by the listener, so each dialog tracks its
     * own download. The first ok starts it, taps while it runs show a toast, and a tap after
     * completion installs.
     */
    fun showUpdateDialog(url: String?, illustrate: String?, isForce: Boolean) {
        if (TextUtils.isEmpty(url)) {
            RxToast.error(resources.getString(R.string.downloadEmpty))
            return
        }
        val text =
            if (TextUtils.isEmpty(illustrate)) resources.getString(R.string.NewVersion) else illustrate
        var isDownload: Boolean = false
        var isDownloading: Boolean = false
        var downloadPath = ""
        DialogAppVersion(
            this,
            text!!,
            url!!,
            isForce,
            object : DialogAppVersion.OnClickListener {
                override fun cancel() {
                }

                override fun ok(tv_down: TextView, pb_down: ProgressBar) {
                    if (isDownload) {
                        //跳转安装app
                        installApk(downloadPath)
                        return
                    }

                    //文件正在下载中，不能重复下载
                    if (isDownloading) {
                        RxToast.info(resources.getString(R.string.downloading))
                        return
                    }

                    //真正去下载app
                    isDownloading = true

                    // Progress reaches the views through runOnUiThread. For example, progress 57
                    // shows "57%", and only a report of 100 or more with a non-empty path marks
                    // the file ready.
                    splashAtyVM.downLoadFile(url) { progress: Int, filePath: String? ->
                        runOnUiThread {
                            pb_down.progress = progress
                            tv_down.text = "$progress%"
                            // 下载完成后记录文件路径，再次点击时安装
                            if (progress >= 100 && !filePath.isNullOrEmpty()) {
                                // ok checks isDownload before isDownloading, so once this is set
                                // the next tap installs instead of showing the downloading toast.
                                isDownload = true
                                downloadPath = filePath
                            }
                        }
                    }
                }

            }
        ).show()
    }

    /**
     * Finishing removes the login screen, so going back from MainActivity does not return here.
     */
    fun gotoMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * From Android N on, the file is shared through FileProvider with the authority packageName
     * plus ".fileprovider", which has to match the manifest, and read permission is granted. Older
     * versions use a plain file URI.
     */
    fun installApk(filePath: String) {
        // 获取apk文件的Uri
        val file = File(filePath)
        val uri: Uri
        val intent: Intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".fileprovider",
                file
            )
        } else {
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // 添加flag
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }


    /**
     * Request code 1 with data fills both fields from the "username" and "password" extras; a
     * missing extra leaves that field empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && data != null) {
            usernameEt.setText(data.extras?.getString("username"))
            passwordEt.setText(data.extras?.getString("password"))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_login -> {
                // Both fields are trimmed before the checks, so "  alice " is validated and sent
                // as "alice", and a password of only spaces counts as blank.
                val username = usernameEt.text.toString().trim()
                if (username.isBlank()) {
                    usernameErrorTv.visibility = View.VISIBLE
                    usernameErrorTv.text = getString(R.string.please_input_username)
                    focusAndShowKeyboard(usernameEt)
                    return
                }

                // CommonUtils.checkUsername decides the accepted format; a rejection shows
                // username_input_error and stops before the password is read.
                if (!CommonUtils.checkUsername(username)) {
                    usernameErrorTv.visibility = View.VISIBLE
                    usernameErrorTv.text = getString(R.string.username_input_error)
                    focusAndShowKeyboard(usernameEt)
                    return
                }

                usernameErrorTv.visibility = View.INVISIBLE
                usernameErrorTv.text = ""

                val password = passwordEt.text.toString().trim()
                if (password.isBlank()) {
                    passwordErrorTv.visibility = View.VISIBLE
                    passwordErrorTv.text = getString(R.string.please_input_password)
                    focusAndShowKeyboard(passwordEt)
                    return
                }

                passwordErrorTv.visibility = View.INVISIBLE
                passwordErrorTv.text = ""

                // 处理记住密码的逻辑
                if (rememberPasswordCB.isChecked) {
                    // Remembering is saved before the agreement check, so a tap rejected for an
                    // unticked agreement still stores the credentials.
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD, password)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_IS_CHECKED, true)
                } else {
                    MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_IS_CHECKED, false)
                }

                if (TextUtils.isEmpty(username)) return
                // Each value is AES-encrypted and then hex-encoded; the results are kept in fields
                // for the retry dialog.
                encryptedUsername = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                encryptedPassword = AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))
                Log.d("OALD", "OAID.....::" + MainApplication.getOAID())
                encryptedOaid =
                    AESUtil.byteArrayToHexStr(AESUtil.encrypt(MainApplication.getOAID()))

                // Stored for httpSuccess, which writes it as the remembered username after a
                // successful LOGIN even when remember is off.
                loginUserName = username

                // The agreement gate comes after encryption, so nothing is sent until the box is
                // ticked, but the cached fields already hold the new values.
                if (!userAgreementCB.isChecked) {
                    RxToast.warning(resources.getString(R.string.ReadAgreement))
                    return
                }

                loginViewMode.login(encryptedUsername, encryptedPassword, encryptedOaid)

            }

            // Unlike tvRegister, this always opens RegisterActivity and finishes.
            R.id.tv_register -> {
                startActivity(Intent(applicationContext, RegisterActivity::class.java))
                finish()
            }

            R.id.tv_kefu -> {
                startActivity(Intent(this, CustomerServiceWebView::class.java))
            }

            R.id.tv_forget_pwd -> {
                startActivity(Intent(applicationContext, ForGetPwdActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_login)
        // titleBar comes from BaseActivity and is hidden on this screen.
        titleBar.visibility = View.GONE
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // The layout root is the first child of the content frame, and that root is what setupUI
        // receives.
        val rootView = contentView.getChildAt(0)
        setupUI(
            rootView
        )
        // Both view models are scoped to this activity and have to exist before initViews, because
        // the listeners and callbacks use them.
        loginViewMode = ViewModelProvider(this).get(LoginAtyVM::class.java)
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)
        // Registered before upgradeVersion fires the first request of this screen.
        observe(this, loginViewMode)
        initViews()
        // The version check starts at launch; its reply reaches httpSuccess as GETAPPVERION.
        loginViewMode.upgradeVersion()

    }
}
