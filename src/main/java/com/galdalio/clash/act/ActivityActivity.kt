/*
 * Shows a fixed offer screen: the title and the body text both come from string resources, so the
 * offer changes only with the resources and never through a request.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

/**
 * 限时活动: shows the current offer text.
 */
class ActivityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_activity)
        title.text = resources.getString(R.string.LimitedTimeEvents)
        findViewById<TextView>(R.id.tv_act_info).text = resources.getString(R.string.ActivityContent)
    }
}
