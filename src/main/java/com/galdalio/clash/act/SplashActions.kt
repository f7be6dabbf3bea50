/*
 * Two callbacks of SplashActivity's start-up. One acknowledges the captcha. The other picks the
 * API host once the host look-up ends, then either continues the start or offers a retry.
 */
package com.galdalio.clash.act

import android.app.Activity
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAutoDoMainChoose

// The captcha page reported a passed slide verification; registration follows in the caller.
fun captchaVerify(activity: SplashActivity) {
    RxToast.success(activity.resources.getString(R.string.verification_success))
}

/**
 * End of the splash host look-up. With hosts fetched, the first one (first_host, else the first
 * of router_host) becomes current_host and the start goes on (a new device first sees the captcha
 * page); with none, a dialog offers to try the whole session again (DialogAutoDoMainChoose), and
 * cancel closes the app.
 */
fun onHostResolvedAction(resolved: Boolean, activity: SplashActivity) {
    // The look-up may end after the screen has closed; nothing is routed or shown for a finishing
    // or destroyed activity.
    if (activity.isFinishing || activity.isDestroyed) return
    if (resolved) {
        val mmkv = MMKV.defaultMMKV()
        var host: String? = mmkv.decodeString(BZYConstants.MMKV_KEY_FIRST_HOST, "")
        if (host.isNullOrEmpty()) {
            // The stored hosts come back as a set, so unless it keeps insertion order the chosen
            // entry follows no ranking.
            host = mmkv.decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST, HashSet())
                ?.firstOrNull { !it.isNullOrEmpty() }
        }
        // When neither key yields a host, current_host keeps its old value and the start still
        // goes on.
        if (!host.isNullOrEmpty()) {
            mmkv.encode(BZYConstants.MMKV_KEY_CURRENT_HOST, host)
        }
        Log.d("onHostResolvedAction current_host==>$host")
        activity.routeByRegisterState(false)
    } else {
        Log.d("onHostResolvedAction: no host list could be fetched")
        val dialog = DialogAutoDoMainChoose(activity as Activity)
        dialog.setOnTryButtonListener(object : DialogAutoDoMainChoose.OnTryButtonListener {
            override fun tryButton() {
                dialog.dismiss()
                activity.initSession()
            }

            override fun cancel() {
                dialog.dismiss()
                activity.finish()
            }
        })
        dialog.show()
    }
}
