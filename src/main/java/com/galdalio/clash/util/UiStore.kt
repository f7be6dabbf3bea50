package com.galdalio.clash.util

import android.content.Context
import com.cncat.vpn.core.model.ProxySort

class UiStore(context: Context) {

    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    // Stored by name; an unknown or missing name gives the first sort order.
    var proxySort: ProxySort
        get() {
            val name = prefs.getString("proxy_sort", null)
            return enumValues<ProxySort>().firstOrNull { it.name == name }
                ?: enumValues<ProxySort>().first()
        }
        set(value) {
            prefs.edit().putString("proxy_sort", value.name).apply()
        }
}
