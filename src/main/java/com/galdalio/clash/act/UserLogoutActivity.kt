/*
 * Screen for deleting the logged-in account after the user re-enters the password. The delete link
 * compares the typed password with the one stored in MMKV. On a match it asks MainAtyVM for the
 * LogOutDel request, and the response arrives in httpSuccess. A code of 200 wipes stored tokens,
 * node and subscription keys, stops the Clash service if it is running, stops the heartbeat,
 * deletes local profiles, and restarts at LoginActivity in a cleared task. onCreate binds the
 * views and creates the view model before any click can use them.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.vm.MainAtyVM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserLogoutActivity : BaseActivity() {
    lateinit var userAccountInput: AppCompatEditText
    lateinit var passwordInput: AppCompatEditText
    lateinit var deleteLinkView: TextView
    lateinit var passwordHideCheckBox: CheckBox
    lateinit var mainViewModel: MainAtyVM

    /**
     * Checked shows the password as plain text; unchecked masks it with
     * PasswordTransformationMethodBigDot.
     */
    inner class PasswordVisibilityListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                passwordInput.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                passwordInput.transformationMethod =
                    PasswordTransformationMethodBigDot()
            }
            // Puts the cursor back after the last character once the transformation changes; null
            // text falls back to position 0.
            passwordInput.setSelection(passwordInput.text?.length ?: 0)
        }
    }

    private fun cleanProfiles() {
        Log.d("cleanProfile start")
        // Runs in GlobalScope on the IO dispatcher, so the deletions are not tied to this activity
        // and can continue after finish(). When profileBinder is null nothing is deleted and only
        // a log line is written.
        GlobalScope.launch(Dispatchers.IO) {
            profileBinder?.run {
                queryAll().forEach { profile ->
                    Log.d("cleanProfile go delete name==>${profile.name}, uuid==>${profile.uuid}")
                    delete(profile.uuid)
                }
            }?:run {
                Log.d("profileBinder is null")
            }
        }
    }

    private fun bindViews() {
        userAccountInput = findViewById(R.id.etUserAccount)
        passwordInput = findViewById(R.id.etPassword)
        deleteLinkView = findViewById(R.id.tvDeleteLink)
        passwordHideCheckBox = findViewById(R.id.cb_password_hide)

        passwordHideCheckBox.setOnCheckedChangeListener(PasswordVisibilityListener())

        deleteLinkView.setOnClickListener {
            confirmDeleteAccount()
        }
    }

    private fun confirmDeleteAccount() {
        val password = passwordInput.text.toString()
        // Only an exact match with the remembered password sends the delete request. If no
        // password was stored, decodeString gives null, no typed text equals it, and deletion is
        // refused with an error toast.
        if (password == MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_PASSWORD)) {
            mainViewModel.getLogoutDel()
        } else {
            RxToast.error("密码校验失败,不允许注销")
        }
    }

    private fun cleanUserInfo() {
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_PH_TOKEN)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_TOKEN)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_CURRENT_NODE)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_SELECTED_NAME_KEY)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.MMKV_KEY_VPN_UserCommand)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_All_ITEM_NAME_KEY)
        MMKV.defaultMMKV().removeValueForKey(BZYConstants.PROFILE_SUB_URL)
        Log.d("cleanUserInfo clashRunning==>${HomeFragment.clashRunning}")
        if (HomeFragment.clashRunning) {
            stopClashService(this)
        }
        mainViewModel.stopHeartBeat()
        cleanProfiles()
        val intent = Intent(
            CommonUtils.getApp(),
            LoginActivity::class.java
        )
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the back stack,
        // so Back cannot return to a logged-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // Only LogOutDel responses are handled. The body is read as AppVersionCheckRsp, and any
        // code other than 200 leaves the stored login data untouched.
        if (httpStatus.reqType == HttpReqType.LogOutDel) {
            val rsp = httpStatus.rsp as AppVersionCheckRsp
            if (rsp.code == 200) {
                Log.d("back  data::${httpStatus.rsp}")
                cleanUserInfo()
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_logout_layout)
        titleBar.visibility = View.GONE
        bindViews()
        // The view model is created before observe is called, so request results from it can reach
        // httpSuccess.
        mainViewModel = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainViewModel)
    }
}
