package com.galdalio.clash.view

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galdalio.clash.util.CommonUtils

/**
 * Short messages from any thread: the toast is shown on the main thread (at once when already
 * there). duration 0 is Toast.LENGTH_SHORT, 1 is Toast.LENGTH_LONG.
 */
object RxToast {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun error(text: String, duration: Int = 0) = show(text, duration)

    fun info(text: String, duration: Int = 0) = show(text, duration)

    fun success(text: String, duration: Int = 0) = show(text, duration)

    fun warning(text: String, duration: Int = 0) = show(text, duration)

    private fun show(text: String, duration: Int) {
        val action = Runnable {
            Toast.makeText(
                CommonUtils.getApp(),
                text,
                if (duration == 1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run()
        } else {
            mainHandler.post(action)
        }
    }
}
