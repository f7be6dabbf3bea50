/*
 * Its (Boolean) -> Unit type matches the handler parameter of
 * ApplicationObserver.onVisibleChanged.
 */
package com.galdalio.clash.remote

import com.cncat.vpn.common.log.Log

// Only logs; becoming visible needs no further work in this build.
object VisibleChangedHandler : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        Log.d("App visible changed: $visible")
    }
}
