// Stand-in for Tencent MMKV (com.tencent.mmkv.MMKV): its native library cannot load on the JVM, so
// this keeps the same calls over SharedPreferences file "mmkv_default" (writes are synchronous).
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.cncat.vpn.common.Global
import java.io.File

class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        @Volatile
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            // Only the path is computed and no folder is made, while MMKV itself creates this
            // folder and keeps its data files in it.
            return File(context.filesDir, "mmkv").absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            // If initialize was never called, this falls back to the application held by Global
            // when that is set. MMKV itself throws this IllegalStateException whenever initialize
            // has not run.
            val context: Context = appContext ?: globalApplication()
                ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
        }

        private fun globalApplication(): Context? {
            return try {
                Global.application
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
        }
    }

    private fun write(block: SharedPreferences.Editor.() -> Unit): Boolean =
        prefs.edit().apply(block).commit()

    // A value stored under another type reads as the default, as MMKV does.
    private inline fun <T> read(defaultValue: T, block: () -> T): T = try {
        block()
    } catch (e: ClassCastException) {
        defaultValue
    }

    fun encode(key: String, value: String?): Boolean =
        write { if (value == null) remove(key) else putString(key, value) }

    fun encode(key: String, value: Boolean): Boolean = write { putBoolean(key, value) }

    fun encode(key: String, value: Int): Boolean = write { putInt(key, value) }

    fun encode(key: String, value: Long): Boolean = write { putLong(key, value) }

    fun encode(key: String, value: Float): Boolean = write { putFloat(key, value) }

    fun encode(key: String, value: Set<String?>?): Boolean =
        write { if (value == null) remove(key) else putStringSet(key, HashSet(value.filterNotNull())) }

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? =
        read(defaultValue) { prefs.getString(key, defaultValue) }

    fun decodeBool(key: String): Boolean = decodeBool(key, false)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        read(defaultValue) { prefs.getBoolean(key, defaultValue) }

    fun decodeInt(key: String): Int = decodeInt(key, 0)

    fun decodeInt(key: String, defaultValue: Int): Int = read(defaultValue) { prefs.getInt(key, defaultValue) }

    fun decodeLong(key: String): Long = decodeLong(key, 0L)

    fun decodeLong(key: String, defaultValue: Long): Long = read(defaultValue) { prefs.getLong(key, defaultValue) }

    fun decodeStringSet(key: String): MutableSet<String>? = decodeStringSet(key, null)

    /** Returns a mutable copy: callers add to it and encode it back. */
    fun decodeStringSet(key: String, defaultValue: Set<String>?): MutableSet<String>? =
        read(defaultValue?.let { HashSet(it) }) {
            prefs.getStringSet(key, null)?.let { HashSet(it) } ?: defaultValue?.let { HashSet(it) }
        }

    fun removeValueForKey(key: String) {
        write { remove(key) }
    }
}
