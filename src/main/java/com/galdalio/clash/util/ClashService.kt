package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.TunService

/**
 * Returns the VPN permission intent when the user still has to grant it (nothing is started
 * then); otherwise starts the VPN service and returns null.
 */
fun startClashService(context: Context): Intent? {
    val vpnRequest = VpnService.prepare(context)
    if (vpnRequest != null) {
        return vpnRequest
    }
    context.startService(Intent(context, TunService::class.java))
    return null
}

// The service stops itself on this request and answers with ACTION_CLASH_STOPPED.
fun stopClashService(context: Context) {
    context.sendBroadcast(
        Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(context.packageName)
    )
}
