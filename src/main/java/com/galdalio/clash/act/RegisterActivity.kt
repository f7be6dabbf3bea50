/*
 * Runs a registration screen where the user enters an account, types the password twice and enters
 * an SMS code, then sends an encrypted registration request through RegisterAtyVM. onCreate sets
 * things up in order: it builds the views, reads registerKey and registerIv from the service
 * manager using an app signature hash, and binds the view model. Results for each request type
 * come back through httpLoading, httpSuccess and httpFailure. A successful code request starts a
 * 60-second countdown on the code button. A successful registration stores the username and flags
 * in MMKV and returns to LoginActivity.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.wrap
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

@Suppress("DEPRECATION")
class RegisterActivity : BaseActivity(), View.OnClickListener {
    lateinit var usernameEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var passwordCheckEditText: EditText
    lateinit var usernameErrorView: TextView
    lateinit var passwordErrorView: TextView
    /**
     * username, password and passwordCheck are assigned only inside validateInputs, so reading
     * them before it has run once throws because they are lateinit.
     */
    lateinit var username: String
    lateinit var password: String
    lateinit var passwordCheck: String
    lateinit var smsCodeView: TextView
    lateinit var smsCodeEditText: EditText
    lateinit var loadingDialog: RxDialogShapeLoading
    /**
     * Holds the trimmed username captured when the code button is tapped. The code request uses
     * this value, while registration reads the field again in validateInputs, so the two can
     * differ if the user edits the field in between.
     */
    var account = ""

    lateinit var registerViewModel: RegisterAtyVM

    /**
     * Kept so that a new countdown, and onDestroy, can cancel the one already running.
     */
    var countDownTimer: CountDownTimer? = null

    /**
     * registerKey and registerIv are filled in onCreate. While either one is empty, the register
     * click builds the request but never sends it.
     */
    var registerKey = ""
    var registerIv = ""

    /**
     * validateInputs uses this to move focus and the soft keyboard to the field that failed.
     */
    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * registerViewModel is touched only when the code button is clicked, which is why this can run
     * before onCreate creates the view model.
     */
    private fun initViews() {

        usernameEditText = findViewById(R.id.et_username)
        passwordEditText = findViewById(R.id.et_password)
        passwordCheckEditText = findViewById(R.id.et_password_check)
        passwordEditText.transformationMethod = PasswordTransformationMethodBigDot()
        passwordCheckEditText.transformationMethod = PasswordTransformationMethodBigDot()
        usernameErrorView = findViewById(R.id.tv_username_error)
        passwordErrorView = findViewById(R.id.tv_password_error)
        smsCodeView = findViewById(R.id.tv_sms_code)
        smsCodeEditText = findViewById(R.id.et_sms_code)
        loadingDialog = RxDialogShapeLoading(this)
        smsCodeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                account = usernameEditText.text.toString().trim()
                // Only an account that Utils accepts as an email or phone number triggers the code
                // request. Anything else shows a warning and sends nothing.
                if (Utils.isEmail(account) || Utils.isPhoneNumber(account)){
                    registerViewModel.getSMSCode(account)
                } else {
                    val content = resources.getString(R.string.phoneOrEmail)
                    RxToast.warning(content)
                }

            }
        })


        // Each checkbox gets its own listener instance, and the listener picks which field to
        // toggle by the button id.
        findViewById<CheckBox>(R.id.cb_password_hide).setOnCheckedChangeListener(PasswordToggleListener())
        findViewById<CheckBox>(R.id.cb_password_hide_check).setOnCheckedChangeListener(
            PasswordToggleListener()
        )
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
    }

    /**
     * Checked shows the password as plain text. Unchecked restores big-dot masking with a new
     * PasswordTransformationMethodBigDot each time.
     */
    inner class PasswordToggleListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when (buttonView?.id) {
                R.id.cb_password_hide -> if (isChecked) {
                    passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordEditText.transformationMethod = PasswordTransformationMethodBigDot()
                }

                R.id.cb_password_hide_check -> if (isChecked) {
                    passwordCheckEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordCheckEditText.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
        }
    }

    /**
     * The button is disabled for the whole countdown. Any earlier timer is cancelled first, so
     * repeated successes never leave two timers writing to the button.
     */
    private fun countDown() {
        smsCodeView.isEnabled = false
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Integer division gives whole seconds. For example, 42500 ms left shows "42 S".
                smsCodeView.text = (millisUntilFinished / 1000).toString() + " S"
            }

            // After 60 seconds the button is re-enabled and its original label is restored.
            override fun onFinish() {
                smsCodeView.isEnabled = true
                smsCodeView.text = resources.getString(R.string.ObtainVerificationCode)
            }
        }.start()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_register -> {
                val smsCode = smsCodeEditText.text.toString().trim()
                // The code field is checked before validateInputs, so an empty code is reported
                // ahead of any username or password errors.
                if (smsCode.isEmpty()) {
                    RxToast.error("验证码不能为空")
                    return
                }
                if (validateInputs()) {

                    // username, password and passwordCheck hold fresh trimmed values here only
                    // because validateInputs has just returned true.
                    val request = JsonObject().apply {
                        addProperty("phoneNumber", username)
                        addProperty("password", password)
                        addProperty("password_check", passwordCheck)
                        addProperty("invitationCode", "1011")
                        addProperty("from", "5")
                        addProperty("androidDevice", Utils.getUniqueID(this@RegisterActivity))
                        addProperty("smsCode", smsCode)
                    }
                    if (registerKey.isNotEmpty() && registerIv.isNotEmpty()){
                        // The JSON text is encrypted with registerKey and registerIv, turned into
                        // a hex string, and sent as the single "data" entry.
                        val params = mutableMapOf("data" to AESUtil.byteArrayToHexStr(AESUtil.RegisterEncrypt(request.toString(),
                            registerKey, registerIv)))
                        registerViewModel.registerBySMSCode(params)
                    }

                }
            }
            R.id.tv_login -> {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one error shows at a time. Values
     * are trimmed first, so a password with leading or trailing spaces is compared and sent
     * without them.
     */
    fun validateInputs(): Boolean {

        username = usernameEditText.text.toString().trim()

        if (username.isBlank()) {
            usernameErrorView.visibility = View.VISIBLE
            usernameErrorView.text = getString(R.string.please_input_username)
            showKeyboard(usernameEditText)
            return false
        }

        if (!CommonUtils.checkUsername(username)) {
            usernameErrorView.visibility = View.VISIBLE
            usernameErrorView.text = getString(R.string.username_input_error1)
            showKeyboard(usernameEditText)
            return false
        } else {
            // The username error is cleared only after the format check passes, so a stale message
            // stays up while the username is blank.
            usernameErrorView.visibility = View.INVISIBLE
            usernameErrorView.text = ""
        }

        password = passwordEditText.text.toString().trim()
        if (password.isBlank()) {
            passwordErrorView.visibility = View.VISIBLE
            passwordErrorView.text = getString(R.string.please_input_password)
            showKeyboard(passwordEditText)
            return false
        }

        passwordCheck = passwordCheckEditText.text.toString().trim()
        if (passwordCheck.isBlank()) {
            passwordErrorView.visibility = View.VISIBLE
            passwordErrorView.text = getString(R.string.please_input_password_check)
            showKeyboard(passwordCheckEditText)
            return false
        }

        // A mismatch shows an error but, unlike the other failures, leaves focus where it is.
        if (password != passwordCheck) {
            passwordErrorView.visibility = View.VISIBLE
            passwordErrorView.text = getString(R.string.please_input_password_double_err)
            return false
        } else {
            passwordErrorView.visibility = View.INVISIBLE
            passwordErrorView.text = ""
        }
        return true
    }

    /**
     * Both registration and code failures cancel the loading dialog, even though httpLoading opens
     * it only for registration.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                loadingDialog.cancel()
                RxToast.error("注册失败:" + httpStatus.msg)
            }
            HttpReqType.GETSMSCODE -> {
                loadingDialog.cancel()
                RxToast.error(resources.getString(R.string.VerificationCodeSentFail) + httpStatus.msg)
            }
            else -> {
            }
        }
    }

    /**
     * Code requests show no loading dialog. Their feedback is the toast and the countdown.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                loadingDialog.setMessage("注册中...")
                loadingDialog.show()
            }
            else -> {
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.BaseREGISTER -> {
                loadingDialog.cancel()
                // The registration response compares code as the string "200", while the code
                // response below compares an integer 1000.
                val rsp = httpStatus.rsp as RegisterRsp
                when (rsp.code) {
                    "200" -> {
                        RxToast.success("注册成功")
                        // If code "200" arrives with null data, the success toast still shows, but
                        // nothing is stored and the screen stays open.
                        rsp.data?.let {
                            // The phone number returned by the server replaces the typed username
                            // before it is saved.
                            username = it.phoneNumber.toString()
                            // These values go into the default MMKV instance, so they persist
                            // across launches.
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, username)
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_IS_REGISTER, true)
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_NOTE_DEFAULT_PSW, true)
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                    }
                    else -> {
                        RxToast.error("注册失败:(${rsp.code})${rsp.message}")
                    }

                }

            }
            HttpReqType.GETSMSCODE -> {
                val rsp = httpStatus.rsp as GetSMSCodeRsp
                when (rsp.code) {
                    // The countdown starts only on 1000. Any other code shows a warning and leaves
                    // the button enabled.
                    1000 -> {
                        val content = resources.getString(R.string.VerificationCodeSent)
                        RxToast.success(content)
                        countDown()
                    }
                    else ->
                        RxToast.warning(resources.getString(R.string.VerificationCodeSentFail)+rsp.message)
                }

            }
            else -> {
            }
        }
    }

    /**
     * LoginActivity is opened before finishing, so going back from registration always lands on
     * the login screen. super is still called afterwards.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        titleBar.visibility = View.GONE
        setupUI(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        initViews()

        // This runs only if MainApplication.app is set. Otherwise the keys stay empty and
        // registration cannot be sent.
        MainApplication.app?.let {
            val clashManager = ClashManager(it).wrap() as IClashManager
            // Takes the SHA256 signature info for the named package and uses its first entry as
            // input to the manager's key calls.
            val si = AESUtil.getSingInfo(this,"com.jsq.jifeng", "SHA256")
            if (si!!.isNotEmpty()) {
                val s: String = si[0]!!
                val ss1: String = clashManager.getSS1(s)
                val ss2: String = clashManager.getSS2(s)
                registerKey = clashManager.getRegisterKey(s)
                registerIv = clashManager.getRegisterKiv(s)
                Log.d("si==>" + s)
                // KEY2 and IV2 are stored on MainApplication, where code outside this activity can
                // read them.
                MainApplication.KEY2 = ss1
                MainApplication.IV2 = ss2
            }
        }

        // observe binds this activity to the view model's request states, which drive the three
        // http callbacks above.
        registerViewModel = ViewModelProvider(this).get(RegisterAtyVM::class.java)
        observe(this, registerViewModel)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops ticks from updating the code button after the activity is
        // destroyed.
        countDownTimer?.cancel()
    }

}
