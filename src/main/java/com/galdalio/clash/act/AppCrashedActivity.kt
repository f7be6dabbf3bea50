/*
 * When created, fetches this app's package info on the IO dispatcher and logs its version name and
 * code. It then keeps taking items off the inherited events channel until the coroutine is
 * cancelled.
 */
package com.galdalio.clash.act

import android.content.pm.PackageInfo
import android.os.Bundle
import com.cncat.vpn.common.compat.getVersionCodeCompat
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppCrashedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {
            // 获取并记录版本信息，然后持续消费事件直到协程结束
            val versionInfo: PackageInfo = withContext(Dispatchers.IO) {
                packageManager.getPackageInfo(packageName, 0)
            }
            Log.i("App version: versionName = ${versionInfo.versionName} versionCode = ${versionInfo.getVersionCodeCompat()}")

            while (isActive) {
                // Each event is received and dropped without any handling.
                events.receive()
            }
        }
    }
}
