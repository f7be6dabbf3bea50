package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import com.galdalio.clash.R

/**
 * Lets the user bind a phone number or an email address; reports the choice and closes.
 */
class DialogBandChoose(activity: Activity) : RxDialog(activity) {

    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }

    private var bandClickListener: OnBandClickListener? = null

    init {
        val view: View =
            LayoutInflater.from(this.context).inflate(R.layout.dialog_band_choose, null)
        view.findViewById<View>(R.id.ll_band_phone).setOnClickListener { choose(true) }
        view.findViewById<View>(R.id.ll_band_email).setOnClickListener { choose(false) }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
        setContentView(view)
    }

    private fun choose(isPhone: Boolean) {
        bandClickListener?.onBandClick(isPhone)
        dismiss()
    }

    fun setOnBandClickListener(listener: OnBandClickListener) {
        bandClickListener = listener
    }
}
