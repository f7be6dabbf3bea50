/*
 * Lets the user link a phone number or an email to the remembered account, chosen by the isPhone
 * intent extra, first by requesting a verification code and then by submitting it. Click handlers
 * validate input and call BandPhoneAtyVM, whose statusData drives a loading dialog, toasts and the
 * resend countdown. On a successful bind, the phoneNumber field is stored, saved tokens and the
 * node are cleared, and the task restarts at LoginActivity.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.baidu.mobads.action.BaiduAction
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class BandPhoneActivity : BaseActivity() {

    private lateinit var phoneInput: EditText
    /**
     * True for phone mode and false for email mode; it decides both the validation rule and the
     * title.
     */
    var isBandPhone = false
    private lateinit var titleView: TextView
    private lateinit var smsCodeInput: EditText
    private lateinit var smsCodeView: TextView
    private lateinit var loadingDialog: RxDialogShapeLoading

    /**
     * Holds the trimmed input from the most recent click in either handler, and is read again when
     * the bind succeeds.
     */
    private var phoneNumber = ""
    var countDownTimer: CountDownTimer? = null

    /**
     * The input is stored before it is validated, so a rejected value still replaces phoneNumber.
     */
    fun sendSmsCode(viewModel: BandPhoneAtyVM, v: View) {
        phoneNumber = phoneInput.text.trim().toString()
        if (isBandPhone){
            // The phone check here only tests prefix and length: "13800000000" passes, while
            // "23800000000" or a 10-digit number is rejected; submitBind uses Utils.isPhoneNumber
            // instead.
            if (phoneNumber.startsWith("1") && phoneNumber.length == 11) {
                //获取手机验证码
                viewModel.getSMSCode(phoneNumber)
            } else {
                RxToast.warning(resources.getString(R.string.correctPhoneNumber))
            }
        }else{
            if (Utils.isEmail(phoneNumber)){
                viewModel.getSMSCode(phoneNumber)
            }else{
                RxToast.warning(resources.getString(R.string.correctPhoneEmail))
            }
        }
    }

    fun submitBind(viewModel: BandPhoneAtyVM, v: View) {
        phoneNumber = phoneInput.text.trim().toString()
        if (isBandPhone){
            if (!Utils.isPhoneNumber(phoneNumber)) {
                RxToast.warning(resources.getString(R.string.correctPhoneNumber))
                return
            }
        }else{
            if (!Utils.isEmail(phoneNumber)){
                RxToast.warning(resources.getString(R.string.correctPhoneEmail))
                return
            }
        }
        //读取输入的验证码
        val code: String = smsCodeInput.text.trim().toString()
        // Only a minimum length is enforced: "123" is rejected, while "1234" or longer goes
        // through.
        if (code.length < 4) {
            RxToast.warning(resources.getString(R.string.correctCode))
            return
        }

        // The account and phToken are read from MMKV at submit time and sent together with the
        // number and code.
        val account: String = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME,"")!!
        val phToken: String = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN,"")!!

        val params = mutableMapOf("phoneNumber" to phoneNumber, "vpnAccount" to account, "SMSCode" to code, "phToken" to phToken)
        viewModel.bandPhone(params)
    }

    /**
     * Each Loading state builds a fresh dialog into loadingDialog, and Success or Failure cancel
     * that one, so a Loading state must arrive before its result while the lateinit field is still
     * unset.
     */
    fun observeStatus(viewModel: BandPhoneAtyVM) {
        viewModel.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        loadingDialog = RxDialogShapeLoading(this)
                        loadingDialog.setMessage(resources.getString(R.string.ObtainingVerificationCode))
                        loadingDialog.show()
                    } else {
                        loadingDialog = RxDialogShapeLoading(this)
                        loadingDialog.setMessage(resources.getString(R.string.nowBinding))
                        loadingDialog.show()
                    }

                }

                is HttpStatus.Success -> {
                    loadingDialog.cancel()

                    // Both request types decode the response as GetSMSCodeRsp and treat code 1000
                    // as success; any other code shows the server message.
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        val rsp = it.rsp as GetSMSCodeRsp
                        if (rsp.code == 1000) {
                            RxToast.success(resources.getString(R.string.VerificationCodeSent))
                            //倒计时
                            countDown()
                        } else {
                            RxToast.warning(resources.getString(R.string.VerificationCodeSentFail) + rsp.message)
                        }
                    } else {
                        val rsp = it.rsp as GetSMSCodeRsp
                        if (rsp.code == 1000) {
                            RxToast.success(resources.getString(R.string.BingIngSuccess),1)

                            // The bound phone or email becomes the remembered username, and the
                            // saved tokens and current node are dropped so the next session begins
                            // with a fresh login.
                            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_USERNAME,phoneNumber)
                            MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_PH_TOKEN)
                            MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_TOKEN)
                            MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_CURRENT_NODE)

                            BaiduAction.logAction("REGISTER")
                            //绑定成功后跳转登录页面
                            startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java).apply {
                                putExtra(BZYConstants.EXTRA_Bind_Account,phoneNumber)
                                // CLEAR_TASK together with NEW_TASK removes every existing
                                // activity in the task, which leaves LoginActivity as its only
                                // screen.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                            finish()
                        } else {
                            RxToast.warning(resources.getString(R.string.BingIngFail) + rsp.message)
                        }
                    }
                }

                is HttpStatus.Failure -> {
                    loadingDialog.cancel()
                    if (it.reqType == HttpReqType.GETSMSCODE) {
                        RxToast.warning(resources.getString(R.string.GetSmsFail) + it.msg)
                    } else {
                        // The bind failure message gets a colon separator, but the code-request
                        // failure message does not.
                        RxToast.warning(resources.getString(R.string.BingIngFail) + "："+it.msg)
                    }

                }
            }
        }
    }

    /**
     * Starts the 60-second resend lockout; cancelling the previous timer first means a second
     * start cannot leave two timers writing to the same view.
     */
    fun countDown() {
        smsCodeView.isEnabled = false
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60 * 1000L, 1000) {
                override fun onFinish() {
                    smsCodeView.isEnabled = true
                    smsCodeView.text = resources.getString(R.string.ObtainVerificationCode)
                }

                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division floors the remaining time, so 59500 ms shows "59 S".
                    smsCodeView.text = "${millisUntilFinished / 1000} S"
                }
        }.start()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before the handlers and title are set up, because both depend on it; a
        // missing extra means phone mode.
        isBandPhone = intent.getBooleanExtra("isPhone",true)
        setContentView(R.layout.activity_band_phone)
        val viewModel = ViewModelProvider(this)[BandPhoneAtyVM::class.java]

        phoneInput = findViewById(R.id.et_phone_number)
        titleView = findViewById(R.id.tv_title)
        smsCodeInput = findViewById(R.id.et_sms_code)
        smsCodeView = findViewById(R.id.tv_sms_code)

        smsCodeView.setOnClickListener { sendSmsCode(viewModel, it) }
        findViewById<View>(R.id.btn_band).setOnClickListener { submitBind(viewModel, it) }

        if (!isBandPhone){
            titleView.text = resources.getString(R.string.bindingEmail)
        }else{
            titleView.text = resources.getString(R.string.band_phone)
        }
        observeStatus(viewModel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so its callbacks no longer update this activity's views after
        // it is destroyed.
        countDownTimer?.cancel()
    }
}
