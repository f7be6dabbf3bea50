/*
 * Checks the old and new passwords, sends both AES-encrypted as hex through MainAtyVM.changePwd,
 * and reacts to the CHANGE_PWD answer. submit shows the loading dialog and keeps the new password
 * in a field. httpSuccess or httpFailure then hides the dialog. On success it also updates a
 * remembered password and closes the screen.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.vm.MainAtyVM

/**
 * 修改密码: original password, new password twice; both are sent AES-encrypted as hex.
 */
class ChangePwdActivity : BaseActivity() {
    private lateinit var etOriginalPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etNewPasswordAgain: EditText
    private lateinit var mainViewModel: MainAtyVM
    /**
     * Plain new password, set just before the request; the answer does not carry it, so the
     * success branch reads it from here when it updates the remembered password.
     */
    private var newPassword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        title.text = resources.getString(R.string.change_password)
        mainViewModel = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainViewModel)

        etOriginalPassword = findViewById(R.id.et_original_password)
        etNewPassword = findViewById(R.id.et_new_password)
        etNewPasswordAgain = findViewById(R.id.et_new_passwordAgin)
        etOriginalPassword.transformationMethod = PasswordTransformationMethodBigDot()
        etNewPassword.transformationMethod = PasswordTransformationMethodBigDot()
        etNewPasswordAgain.transformationMethod = PasswordTransformationMethodBigDot()
        findViewById<TextView>(R.id.tv_change_password).setOnClickListener { submit() }
    }

    private fun submit() {
        val oldPwd = etOriginalPassword.text.toString().trim()
        val newPwd = etNewPassword.text.toString().trim()
        val newPwdAgain = etNewPasswordAgain.text.toString().trim()
        // The checks run in this order and stop at the first failure. Values are trimmed first, so
        // "abc " and "abc" count as matching and a field of only spaces counts as blank.
        if (oldPwd.isBlank()) {
            RxToast.warning(resources.getString(R.string.please_input_original_password))
            return
        }
        if (newPwd.isBlank()) {
            RxToast.warning(resources.getString(R.string.please_input_new_password))
            return
        }
        if (newPwd != newPwdAgain) {
            RxToast.warning(resources.getString(R.string.please_input_password_double_err))
            return
        }
        newPassword = newPwd
        showLoading("", this)
        // Each password is encrypted on its own and its bytes turned into a hex string; only these
        // hex forms reach the view model.
        mainViewModel.changePwd(
            AESUtil.byteArrayToHexStr(AESUtil.encrypt(oldPwd)),
            AESUtil.byteArrayToHexStr(AESUtil.encrypt(newPwd))
        )
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // Answers of other request types are ignored here.
        if (httpStatus.reqType != HttpReqType.CHANGE_PWD) return
        hideLoading()
        // A missing or differently typed answer becomes null and falls to the failure toast with
        // nothing appended.
        val rsp = httpStatus.rsp as? GetSMSCodeRsp
        // 1000 is the success code; any other code shows the backend message after the failure
        // text.
        if (rsp != null && rsp.code == 1000) {
            // A remembered password is kept in step, so the login screen and account deletion
            // check see the new one.
            if (MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD) != null) {
                MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD, newPassword)
            }
            RxToast.success(resources.getString(R.string.PasswordChangedSuccessfully))
            finish()
        } else {
            RxToast.error(resources.getString(R.string.PasswordModificationFailed) + (rsp?.message ?: ""))
        }
    }

    /**
     * The request itself failed: the dialog is hidden and the message from doAsync, if there is
     * one, is appended.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType != HttpReqType.CHANGE_PWD) return
        hideLoading()
        RxToast.error(resources.getString(R.string.PasswordModificationFailed) + (httpStatus.msg ?: ""))
    }
}
