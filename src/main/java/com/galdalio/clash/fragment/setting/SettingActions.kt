/*
 * Follow-ups of the settings screen. One turns the host look-up result into the line-choice
 * dialog, which is kept on the fragment. The other builds the OSS callback for the error-log
 * upload. Both call back into SettingFragment through dialogDoMainChoose, checkLogin and
 * hideLoading.
 */
package com.galdalio.clash.fragment.setting

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import java.io.File

/**
 * End of the source-switch host look-up. With hosts fetched, the line list opens; trying or
 * picking a line re-checks the login on it and closes the list. With none, an error toast.
 */
fun applyDomainChoice(resolved: Boolean, fragment: SettingFragment) {
    // A failed look-up only shows a toast, and any list already stored stays open.
    if (!resolved) {
        RxToast.error(CommonUtils.getApp().getString(R.string.splashErrorTips))
        return
    }
    // The look-up finishes later, so the fragment may have left its activity by now, or the
    // activity may be closing; then no dialog is shown.
    val activity: Activity = fragment.activity ?: return
    if (!fragment.isAdded || activity.isFinishing) return
    // Closes the list from an earlier result so two never stack; with none stored, ?. skips the
    // call.
    fragment.dialogDoMainChoose?.dismiss()
    val dialog = DialogDoMainChoose(activity)
    // Try and a list item both run checkLogin and then dismiss; cancel only dismisses and leaves
    // the login unchecked.
    dialog.setOnTryButtonListener(object : DialogDoMainChoose.OnTryButtonListener {
        override fun tryButton() {
            fragment.checkLogin()
            dialog.dismiss()
        }

        override fun cancel() {
            dialog.dismiss()
        }
    })
    dialog.setOnListItemListener(object : DialogDoMainChoose.OnListItemListener {
        override fun listItemClick() {
            fragment.checkLogin()
            dialog.dismiss()
        }
    })
    fragment.dialogDoMainChoose = dialog
    dialog.show()
}

/**
 * Result of uploading the error log paths[0]. Success deletes that log; both outcomes are told in
 * a toast and close the fragment's loading dialog on the main thread (OSS calls back on its own
 * threads).
 */
fun aliOssUploadCallback(
    paths: List<String>,
    fragment: SettingFragment
): OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    // The main looper makes the posts below run on the main thread, whatever thread OSS calls back
    // on.
    val mainHandler = Handler(Looper.getMainLooper())
    return object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
            // An empty paths list deletes nothing, yet success is still toasted.
            paths.firstOrNull()?.let { path ->
                if (!File(path).delete()) {
                    Log.w("uploaded log not deleted: $path")
                }
            }
            RxToast.success(CommonUtils.getApp().getString(R.string.LogUploadedSuccessfully))
            mainHandler.post { fragment.hideLoading() }
        }

        override fun onFailure(
            request: PutObjectRequest?,
            clientException: ClientException?,
            serviceException: ServiceException?
        ) {
            // The first non-null value wins: the client message, then the service's raw message,
            // then its error code, else empty. A service failure with no raw message and error
            // code E toasts LogUploadedFiler followed by E.
            val reason = clientException?.message
                ?: serviceException?.rawMessage
                ?: serviceException?.errorCode
                ?: ""
            Log.w("error log upload failed: $reason", clientException ?: serviceException)
            RxToast.error(CommonUtils.getApp().getString(R.string.LogUploadedFiler) + reason)
            mainHandler.post { fragment.hideLoading() }
        }
    }
}
