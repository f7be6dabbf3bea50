// Stand-in for the OAID library's support check (com.github.gzuliyujiang.oaid.DeviceID): a device
// identifier is available when Settings.Secure.ANDROID_ID is non-empty.
package com.github.gzuliyujiang.oaid

import android.content.Context

object DeviceID {
    @JvmStatic
    fun supportedOAID(context: Context?): Boolean = DeviceIdentifier.getOAID(context).isNotEmpty()
}
