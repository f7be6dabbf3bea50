package com.galdalio.clash.util

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

/**
 * StatusBarUtils.with(activity).init() gives the activity a transparent status bar.
 */
class StatusBarUtils private constructor(private val activity: Activity) {

    companion object {
        fun with(activity: Activity): StatusBarUtils = StatusBarUtils(activity)
    }

    @Suppress("DEPRECATION")
    fun init() {
        val window = activity.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
}
