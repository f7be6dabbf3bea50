package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Loading dialog: a spinner and a message. Touching outside does not close it; cancel() does.
 */
class RxDialogShapeLoading(context: Context) : RxDialog(context) {

    private val messageView: TextView

    init {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_shape_loading_view, null)
        messageView = view.findViewById(R.id.promptTV)
        setContentView(view)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(message: String) {
        messageView.text = message
    }
}
