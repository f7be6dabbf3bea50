package com.galdalio.clash.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.view.dialog.DialogNotice
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

object Utils {

    private const val KEY_DEVICE_ID = "device_unique_id"
    // The ANDROID_ID that many devices of one old Android release shared.
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    // Mainland mobile numbers: 11 digits, 1 then 3-9.
    private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

    /**
     * A lowercase hex id for this device: ANDROID_ID when the system has a usable one, else a
     * random one made once and kept in MMKV. Auto-registered accounts are named after it.
     */
    fun getUniqueID(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        if (!androidId.isNullOrBlank() && androidId != BROKEN_ANDROID_ID) {
            return androidId.lowercase(Locale.ROOT)
        }
        val mmkv = MMKV.defaultMMKV()
        val stored = mmkv.decodeString(KEY_DEVICE_ID, "")
        if (!stored.isNullOrEmpty()) {
            return stored
        }
        val created = UUID.randomUUID().toString().replace("-", "")
        mmkv.encode(KEY_DEVICE_ID, created)
        return created
    }

    fun getEquipmentModel(): String {
        return Build.MODEL ?: ""
    }

    fun isEmail(text: String?): Boolean {
        return !text.isNullOrEmpty() && EMAIL_REGEX.matches(text)
    }

    fun isPhoneNumber(text: String?): Boolean {
        return !text.isNullOrEmpty() && PHONE_REGEX.matches(text)
    }

    // Both ends included.
    fun generateRandomTwoDigitNumber(min: Int, max: Int): Int {
        if (max <= min) return min
        return Random.nextInt(min, max + 1)
    }

    // The sure button closes the notice and remembers that it was read.
    fun noticeShow(activity: Activity) {
        if (activity.isFinishing) return
        val dialog = DialogNotice(activity, activity.getString(R.string.LatestAnnouncement), "")
        dialog.setOnReadClickListener(object : DialogNotice.OnReadClickListener {
            override fun onReadClick() {
                dialog.dismiss()
                MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_NOTICE_READ, true)
            }
        })
        dialog.show()
    }

    // Only the target's class is used; the instance itself is never shown.
    fun fragmentStartIntent(activity: Activity, target: Activity) {
        activity.startActivity(Intent(activity, target::class.java))
    }
}
