/*
 * Implementing () -> Unit lets it be passed as Service's crashed. NEW_TASK is required because the
 * start comes from an application context, not an activity.
 */
package com.galdalio.clash.remote

import android.content.Intent
import com.cncat.vpn.common.Global
import com.galdalio.clash.act.AppCrashedActivity

// Called when the service side failed: shows the crash screen.
object ServiceInitHandler : () -> Unit {
    override fun invoke() {
        val context = Global.application
        context.startActivity(
            Intent(context, AppCrashedActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
