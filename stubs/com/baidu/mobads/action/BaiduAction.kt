// Stand-in for the Baidu ad-conversion SDK (com.baidu.mobads.action.BaiduAction): keeps the identifier
// and consent in memory and only writes to android.util.Log; nothing is sent anywhere.
package com.baidu.mobads.action

import android.util.Log

object BaiduAction {
    private const val TAG = "BaiduAction"

    @Volatile
    private var oaid: String? = null

    @Volatile
    private var privacyStatus: Int = 0

    @JvmStatic
    fun setOaid(oaid: String?) {
        this.oaid = oaid
        Log.d(TAG, "setOaid: $oaid")
    }

    @JvmStatic
    fun setPrivacyStatus(status: Int) {
        privacyStatus = status
        Log.d(TAG, "setPrivacyStatus: $status")
    }

    @JvmStatic
    fun logAction(action: String) {
        if (privacyStatus != 1) {
            Log.d(TAG, "logAction skipped without consent: $action")
            return
        }
        Log.d(TAG, "logAction: $action (oaid=$oaid)")
    }
}
