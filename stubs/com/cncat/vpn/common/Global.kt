// Stand-in for the VPN core's process-wide scope and application holder (com.cncat.vpn.common.Global).
package com.cncat.vpn.common

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object Global : CoroutineScope by MainScope() {
    lateinit var application: Application

    fun init(application: Application) {
        this.application = application
    }
}
