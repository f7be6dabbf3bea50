package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Confirm dialog: a message with sure and cancel buttons. The buttons do only what the listeners
 * given to setSureListener / setCancelListener do.
 */
class RxDialogSureCancel(context: Context?) : RxDialog(context!!) {

    private val contentView: TextView
    private val sureView: TextView
    private val cancelView: TextView

    var content: String? = null
        set(value) {
            field = value
            contentView.text = value
        }

    init {
        val view: View = LayoutInflater.from(this.context).inflate(R.layout.dialog_sure_false, null)
        contentView = view.findViewById(R.id.tv_content)
        sureView = view.findViewById(R.id.tv_sure)
        cancelView = view.findViewById(R.id.tv_cancel)
        setContentView(view)
    }

    fun setSureListener(listener: View.OnClickListener) {
        sureView.setOnClickListener(listener)
    }

    fun setCancelListener(listener: View.OnClickListener) {
        cancelView.setOnClickListener(listener)
    }
}
