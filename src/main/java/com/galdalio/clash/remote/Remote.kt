/*
 * Runs at startup on the application context. It attaches the activity observer and registers the
 * visibility handler. On an IO coroutine it then compares the package's install time with the
 * stored one, and closes the tracked activities when a changed APK fails verification.
 */
package com.galdalio.clash.remote

import android.content.Context

import com.cncat.vpn.common.Global
import com.galdalio.clash.store.AppStore
import com.galdalio.clash.util.ApplicationObserver
import com.galdalio.clash.util.verifyApk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Remote {
    val broadcasts = Broadcasts(Global.application)
    val service = Service(Global.application, ServiceInitHandler)

    fun getLastUpdateTime(context: Context?): Long {
        // The !! throws on a null context. The value is epoch milliseconds from PackageManager.
        return context!!.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    // When the installed package changed, finish all activities unless the APK passes verification
    fun checkUpdate() {
        val context = Global.application
        val store = AppStore(context)
        val updatedAt = getLastUpdateTime(context)
        if (store.updatedAt != updatedAt) {
            if (!verifyApk(context)) {
                for (activity in ApplicationObserver.createdActivities) {
                    activity.finish()
                }
            } else {
                // The time is stored only after verification passes, so a failed APK is checked
                // again on every launch.
                store.updatedAt = updatedAt
            }
        }
    }

    fun launch() {
        ApplicationObserver.attach(Global.application)
        ApplicationObserver.onVisibleChanged(VisibleChangedHandler)
        Global.launch(Dispatchers.IO) {
            checkUpdate()
        }
    }
}
