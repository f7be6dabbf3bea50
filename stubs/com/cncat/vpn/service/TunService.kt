// Stand-in for the VPN core's VPN service (com.cncat.vpn.service.TunService). It loads the active
// profile and reports start/stop by broadcast; it opens no tunnel (the native core is not rebuilt).
package com.cncat.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TunService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // True until a start command arrives, so only a started service reports ACTION_CLASH_STOPPED.
    @Volatile
    private var stopped = true

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_CLASH_REQUEST_STOP) {
                notifyStopped(null)
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP)
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopped = false
        scope.launch {
            val profile = ProfileStore.active(this@TunService)
            val config = profile?.let { ProfileStore.config(this@TunService, it.uuid) }
            if (profile == null || config == null) {
                Log.w("TunService: no loadable active profile")
                notifyStopped("profile not loaded")
                stopSelf()
                return@launch
            }
            Log.i("TunService: profile ${profile.name} loaded, ${ProfileStore.proxies(config).size} proxies")
            ProfileStore.broadcast(this@TunService, Intent(Intents.ACTION_PROFILE_LOADED))
            ProfileStore.broadcast(this@TunService, Intent(Intents.ACTION_CLASH_STARTED))
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        notifyStopped("revoked")
        stopSelf()
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(stopReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w("TunService: receiver not registered", e)
        }
        notifyStopped(null)
        scope.cancel()
        super.onDestroy()
    }

    private fun notifyStopped(cause: String?) {
        if (stopped) return
        stopped = true
        val intent = Intent(Intents.ACTION_CLASH_STOPPED)
        if (cause != null) intent.putExtra(Intents.EXTRA_CAUSE, cause)
        ProfileStore.broadcast(this, intent)
    }
}
