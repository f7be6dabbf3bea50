/*
 * Sets up process-wide state at start and keeps it in the companion: the application instance,
 * session user info, the advertising id and AES key material. onCreate initialises the common
 * layer, MMKV and Remote, then chains a crash logger in front of the existing handler. initUtil
 * must wait for privacy consent, and restartApp rebuilds the task from the splash screen.
 */
package com.galdalio.clash.app

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.baidu.mobads.action.BaiduAction
import com.cncat.vpn.common.Global
import com.cncat.vpn.common.compat.getVersionCodeCompat
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.remote.Remote
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainApplication : Application() {

    companion object {
        /**
         * Set at the start of onCreate; it is null before that, and initUtil then does nothing.
         */
        @JvmField
        var app: MainApplication? = null

        // Advertising id, filled by initUtil (after the user agreed) when the device offers one.
        @JvmField
        var OAID: String = ""

        // Key and IV for AESUtil.encrypt/decrypt, set from the signature digest at start.
        var KEY2: String = ""
        var IV2: String = ""

        /**
         * Filled by MainActivity from each successful CHECK_LOGIN answer.
         */
        @JvmField
        var userInfo: CheckLoginRsp.UserInfo? = null

        /**
         * Guards against adding a second AndroidLogAdapter, which would print every log line
         * twice.
         */
        private var loggerReady = false

        fun getApp(): MainApplication? = app

        fun getOAID(): String = OAID

        fun setUserInfo(data: CheckLoginRsp.UserInfo) {
            userInfo = data
        }

        /**
         * Everything that may only run once the user agreed to the privacy terms: logging, the
         * advertising id and the ad tracker's privacy status. Safe to call again.
         */
        fun initUtil() {
            val application = app ?: return
            if (!loggerReady) {
                Logger.addLogAdapter(AndroidLogAdapter())
                loggerReady = true
            }
            // Looked up only while still empty: a device without support is asked again on each
            // call, and an id once found is kept.
            if (OAID.isEmpty() && DeviceID.supportedOAID(application)) {
                OAID = DeviceIdentifier.getOAID(application)
            }
            BaiduAction.setPrivacyStatus(1)
        }

        /**
         * Asks whether to restart. Enter starts the app anew from the splash screen (clearing the
         * task) and finishes [activity]; cancel only closes the dialog. The listener hears both.
         */
        fun restartApp(activity: Activity, listener: OnRestartButtonListener) {
            if (activity.isFinishing || activity.isDestroyed) return
            // Inflated with no parent, so the root's layout size is dropped; that is why the
            // window size is set below.
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_restart_choose, null)
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            // Back and outside taps do not dismiss it; only the two buttons close it.
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                dialog.dismiss()
                // The listener hears enter before the new task starts and this activity finishes.
                listener.enterButton()
                val intent = Intent(activity, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dialog.dismiss()
                listener.cancelButton()
            }
            dialog.show()
        }
    }

    interface OnRestartButtonListener {
        fun enterButton()
        fun cancelButton()
    }

    override fun onCreate() {
        super.onCreate()
        // app is set first, since the companion getters and initUtil depend on it.
        app = this
        Global.init(this)
        MMKV.initialize(this)
        Remote.launch()
        // Captured before it is replaced, so the new handler can pass the crash on and the system
        // still handles it after the log is written.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            writeCrashLog(e)
            defaultHandler?.uncaughtException(thread, e)
        }
    }

    // One file per crash in CrashLog, which Settings' error-log item uploads.
    private fun writeCrashLog(e: Throwable) {
        // Any error while writing is swallowed, so the handler still reaches the previous one.
        try {
            // The 14-digit stamp makes file names sort by time. Two crashes in the same second
            // write the same name, and the later one replaces the earlier.
            val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
            val info = packageManager.getPackageInfo(packageName, 0)
            File(getExternalFilesDir("CrashLog"), "crash_$time.txt").writeText(
                "time: $time\nversion: ${info.versionName} (${info.getVersionCodeCompat()})\n" +
                    android.util.Log.getStackTraceString(e)
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
