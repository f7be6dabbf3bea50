package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * First-launch consent dialog with agree and refuse buttons. It cannot be dismissed any other way;
 * the listener decides what each button does (it is read at click time).
 */
class SplashDialog(activity: Activity) : RxDialog(activity) {

    interface DialogListener {
        fun onConfirmClicked()
        fun onCancelClicked()
    }

    private var dialogListener: DialogListener? = null

    init {
        val view: View =
            LayoutInflater.from(this.context).inflate(R.layout.splash_dialog_layout, null)
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            dialogListener?.onConfirmClicked()
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialogListener?.onCancelClicked()
        }
        setContentView(view)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setOnDialogClickListener(listener: DialogListener) {
        dialogListener = listener
    }

    fun showDialog(activity: Activity) {
        if (!activity.isFinishing && !isShowing) {
            show()
        }
    }

    fun dismissDialog() {
        if (isShowing) {
            dismiss()
        }
    }
}
