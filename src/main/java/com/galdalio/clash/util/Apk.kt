/*
 * Reads this app's own signers through AESUtil.signingCertificates. Any exception from the package
 * manager is logged and counts as a failure.
 */
package com.galdalio.clash.util

import android.content.Context
import com.cncat.vpn.common.log.Log

/**
 * The installed package passes when it carries at least one signing certificate.
 */
fun verifyApk(context: Context): Boolean {
    return try {
        AESUtil.signingCertificates(context, context.packageName).isNotEmpty()
    } catch (e: Exception) {
        Log.w("verifyApk failed", e)
        false
    }
}
