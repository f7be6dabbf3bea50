package com.galdalio.clash.util

import android.app.Application
import com.cncat.vpn.common.Global
import com.galdalio.clash.app.MainApplication

object CommonUtils {

    // Plain account names: letters, digits and underscore, 4 to 32 characters (device ids too).
    private val ACCOUNT_REGEX = Regex("^[A-Za-z0-9_]{4,32}$")

    fun getApp(): Application {
        return MainApplication.app ?: Global.application
    }

    // Accepts an email, a phone number or a plain account name.
    fun checkUsername(name: String): Boolean {
        val text = name.trim()
        return Utils.isEmail(text) || Utils.isPhoneNumber(text) || ACCOUNT_REGEX.matches(text)
    }
}
