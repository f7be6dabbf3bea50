/*
 * Backs updatedAt with the private "app" preferences file. apply() writes to disk in the
 * background, while the getter sees the new value at once.
 */
package com.galdalio.clash.store

import android.content.Context

class AppStore(context: Context) {

    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    // The package's lastUpdateTime that last passed verification; -1 until one has.
    var updatedAt: Long
        get() = prefs.getLong("updated_at", -1L)
        set(value) {
            prefs.edit().putLong("updated_at", value).apply()
        }
}
