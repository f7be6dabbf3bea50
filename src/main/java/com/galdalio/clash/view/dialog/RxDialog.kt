package com.galdalio.clash.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window

/**
 * Base of the app's dialogs: a plain Dialog without a title. Subclasses set their own content.
 */
open class RxDialog : Dialog {

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initDialog()
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        initDialog()
    }

    constructor(context: Context) : super(context) {
        initDialog()
    }

    constructor(context: Activity) : super(context) {
        initDialog()
    }

    /**
     * alpha is the window's opacity (0..1), gravity where the window sits (android.view.Gravity).
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        initDialog()
        window?.let { w ->
            val params = w.attributes
            params.alpha = alpha
            params.gravity = gravity
            w.attributes = params
        }
    }

    private fun initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
