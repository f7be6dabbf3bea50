// Stand-in for the OAID library's identifier reader (com.github.gzuliyujiang.oaid.DeviceIdentifier):
// answers Settings.Secure.ANDROID_ID ("" when unavailable).
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.provider.Settings

object DeviceIdentifier {
    @JvmStatic
    fun getOAID(context: Context?): String {
        if (context == null) return ""
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
