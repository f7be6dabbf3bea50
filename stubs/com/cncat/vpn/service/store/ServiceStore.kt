// Stand-in for the VPN core's service-side settings (com.cncat.vpn.service.store.ServiceStore).
// nodes: JSON array whose elements are JSON strings, one clash proxy map each.
package com.cncat.vpn.service.store

import android.content.Context

class ServiceStore(context: Context) {
    private val prefs = context.getSharedPreferences("service_store", Context.MODE_PRIVATE)

    var nodes: String?
        get() = prefs.getString("nodes", null)
        set(value) {
            prefs.edit().putString("nodes", value).commit()
        }
}
