/*
 * Lets a user reset a forgotten password with an SMS code and a new password typed twice.
 * initViews wires the fields, two show/hide checkboxes and two buttons to the view model. Sending
 * a code starts a one-second Timer that counts the resend label down on the UI thread. Submitting
 * runs validateInputs before calling the view model. Results come back through httpSuccess and
 * httpFailure, keyed by request type, and hide the loading indicator shown before each request.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

/**
 * 重置密码
 */
class ForGetPwdActivity : BaseActivity(),CompoundButton.OnCheckedChangeListener{
    lateinit var sendSmSTv: TextView //发送验证码
    lateinit var etUsername:EditText //邮箱/手机号
    lateinit var etSmSCode:EditText //短信验证码
    lateinit var etPasswordCheck:EditText //确认密码
    lateinit var etPassword:EditText  //新密码
    /**
     * The timer thread reads and decrements this on each tick, and startCountdown resets it to 60
     * on the main thread.
     */
    private var countdownSeconds = 60  //倒计时
    private var timer: Timer? = null
    private var countdownTask: TimerTask? = null
    private lateinit var forGetPwdVM: ForGetPwdVM

    /**
     * 初始化控件
     */
    private fun initViews(){
        // The view model is created and observed before any click listener is set, so forGetPwdVM
        // is ready before sendSmsCode or submitChangePassword can use it.
        forGetPwdVM = ViewModelProvider(this).get(ForGetPwdVM::class.java)
        observe(this,this.forGetPwdVM)
        sendSmSTv = findViewById(R.id.send_sms_tv)
        etUsername = findViewById(R.id.et_username)
        etSmSCode = findViewById(R.id.et_sms_code)
        etPasswordCheck = findViewById(R.id.et_password_check)
        etPassword  = findViewById(R.id.et_password)
        val cbPasswordHide: CheckBox = findViewById(R.id.cb_password_hide)
        val cbPasswordCheckHide: CheckBox = findViewById(R.id.cb_password_check_hide)
        cbPasswordHide.setOnCheckedChangeListener(this)
        cbPasswordCheckHide.setOnCheckedChangeListener(this)
        val changePwd: TextView = findViewById(R.id.tv_change_password)
        changePwd.setOnClickListener {
            submitChangePassword(it)
        }
        sendSmSTv.setOnClickListener {
            sendSmsCode(it)
        }
    }

    private fun submitChangePassword(view: View) {
        // Nothing is sent and no loading indicator appears unless every check passes. The trimmed
        // values go in the order username, new password, confirmation, code.
        if(validateInputs()){
            showLoading("",this@ForGetPwdActivity)
            forGetPwdVM.phChangeForget(
                this.etUsername.text.toString().trim(),
                this.etPassword.text.toString().trim(),
                this.etPasswordCheck.text.toString().trim(),
                this.etSmSCode.text.toString().trim()
            )
        }
    }

    private fun sendSmsCode(view: View) {
        if(this.etUsername.text.toString().trim().isNotEmpty()){
            showLoading("",this@ForGetPwdActivity)
            // Disabling the button blocks a second tap from starting another Timer while one runs,
            // and the countdown task re-enables it when it ends.
            this.sendSmSTv.isEnabled = false
            forGetPwdVM.phPwdSMSCode(this.etUsername.text.toString().trim())
            // 开始倒计时
            startCountdown()
        }else{
            RxToast.error(resources.getString(R.string.enterPhoneNumber))
        }
    }

    /**
     * The first run has zero delay and the period is one second. The label reads 60 at once and 0
     * after 60 seconds, and the next tick restores the send text and stops the timer, so a
     * countdown lasts about 61 seconds.
     */
    private fun startCountdown() {
        // 设置初始倒计时秒数
        countdownSeconds = 60

        // 创建定时器
        timer = Timer()
        // 创建定时任务
        countdownTask = object : TimerTask() {
            @SuppressLint("SetTextI18n")
            override fun run() {
                // The value shown is taken on this thread before the decrement, so the label
                // shows each second from 60 down to 0.
                if (countdownSeconds >= 0) {
                    val seconds = countdownSeconds
                    // 在子线程更新 UI 必须放在主线程中执行
                    runOnUiThread {
                        sendSmSTv.text = resources.getString(R.string.Resend) + seconds
                        sendSmSTv.isEnabled = false
                    }
                    // 倒计时递减
                    countdownSeconds--
                } else {
                    // 倒计时结束，停止定时器
                    runOnUiThread {
                        sendSmSTv.text = resources.getString(R.string.send_sms_code)
                        sendSmSTv.isEnabled = true
                    }
                    // This runs on the timer's own thread, and cancelling the task and timer from
                    // there ends the schedule after this run.
                    stopCountdown()
                }
            }
        }

        // 启动定时器
        timer!!.schedule(countdownTask, 0, 1000)
    }

    /**
     * Null checks mean a call with no countdown running does nothing extra, and neither does a
     * second call (from the last tick and then onDestroy).
     */
    private fun stopCountdown() {
        if (countdownTask != null) {
            countdownTask!!.cancel()
        }
        timer?.purge()
        timer?.cancel()
        countdownTask = null
        timer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // A running countdown would otherwise keep posting label updates after the activity is
        // destroyed.
        stopCountdown()
    }

    // 提交表单 - 参数验证
    fun validateInputs():Boolean{
        // Checks run in order and stop at the first failure with a single toast. For example,
        // filled fields with passwords abc and abd pass the first four checks and fail only the
        // match. Trimming makes " abc" equal "abc".
        val userName = this.etUsername.text.toString().trim()
        val smsCode = this.etSmSCode.text.toString().trim()
        val newPassword = this.etPassword.text.toString().trim()
        val passwordCheck = this.etPasswordCheck.text.toString().trim()
        if(userName.isEmpty()){
            RxToast.error(resources.getString(R.string.phoneOrEmail))
            return false
        }
        if(smsCode.isEmpty()){
            RxToast.error(resources.getString(R.string.PleaseEnter) + resources.getString(R.string.sms_code))
            return false
        }
        if(newPassword.isEmpty()){
            RxToast.error(resources.getString(R.string.PleaseEnter) + resources.getString(R.string.password))
            return false
        }
        if(passwordCheck.isEmpty()){
            RxToast.error(resources.getString(R.string.enterConfirmation) + resources.getString(R.string.password))
            return false
        }
        if(newPassword != passwordCheck){
            RxToast.error(resources.getString(R.string.checkPsw))
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        titleBar.visibility = View.GONE
        val parentView: ViewGroup = findViewById(android.R.id.content)
        // The first child of the content frame is the root inflated by setContentView, so this
        // must come after that call.
        val contentView: View = parentView.getChildAt(0)
        setupUI(contentView)
        initViews()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Checked shows the typed text and unchecked masks it with the big-dot method. A null view
        // or any other id is ignored.
        when(buttonView?.id){
            R.id.cb_password_hide->{
                if (isChecked) {
                    this@ForGetPwdActivity.etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    this@ForGetPwdActivity.etPassword.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
            R.id.cb_password_check_hide->{
                if (isChecked) {
                    this@ForGetPwdActivity.etPasswordCheck.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    this@ForGetPwdActivity.etPasswordCheck.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        // Only the two request types started here are handled, and any other type leaves the
        // loading indicator alone. The server message is appended to the localized prefix.
        when(httpStatus.reqType){
            HttpReqType.PwdSMSCode->{
                hideLoading()
                launch{
                    RxToast.error(resources.getString(R.string.SendingSMSFailed) + httpStatus.msg)
                }

            }
            HttpReqType.ChangeForget->{
                hideLoading()
                launch {
                    RxToast.error(resources.getString(R.string.PasswordRetrievalFailed) + httpStatus.msg)
                }
            }

            else -> {
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        // A sent code moves focus to the code field, and a completed reset closes the screen.
        when(httpStatus.reqType){
            HttpReqType.PwdSMSCode->{
                hideLoading()
                launch{
                    etSmSCode.requestFocus()
                }
            }
            HttpReqType.ChangeForget->{
                hideLoading()
                launch {
                    finish()
                }
            }
            else -> {
            }
        }
    }

}
