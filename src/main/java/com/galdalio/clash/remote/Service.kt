/*
 * Building the object is enough to wire the receiver, through registerPackageReceiver. crashed
 * runs on the main thread, where receivers registered without a handler are called. Broadcasts
 * also listens for this action, so both react to it.
 */
package com.galdalio.clash.remote

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log

/**
 * The app side of the VPN service. The service runs in this process, so there is no binding to
 * keep: this only listens for the service reporting that it had to be recreated and then calls
 * [crashed].
 */
class Service(private val context: Application, private val crashed: () -> Unit) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter admits only this action, and this check also keeps any other intent from
            // calling crashed.
            if (intent?.action == Intents.ACTION_SERVICE_RECREATED) {
                Log.w("VPN service recreated after a failure")
                crashed()
            }
        }
    }

    init {
        registerPackageReceiver(context, receiver, IntentFilter(Intents.ACTION_SERVICE_RECREATED))
    }
}
