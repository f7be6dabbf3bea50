package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.view.RxToast

/**
 * Update dialog. With an OnDownloadListener it downloads the file itself and reports start,
 * completion (the saved path) and later install taps; with an OnClickListener the update and
 * cancel taps are handed to the caller. Cancel and back cancel the dialog (its OnCancelListener
 * hears both); a forced update cannot be dismissed.
 */
class DialogAppVersion private constructor(
    private val activity: Activity,
    text: String,
    private val url: String,
    isForce: Boolean
) : RxDialog(activity) {

    interface OnDownloadListener {
        fun onDownloadStart()
        fun onDownloadComplete(path: String)
        fun onInstallClick()
    }

    interface OnClickListener {
        fun ok(tv_down: TextView, pb_down: ProgressBar)
        fun cancel()
    }

    private val tvDown: TextView
    private val pbDown: ProgressBar
    private val pbLayout: View
    private var downloadListener: OnDownloadListener? = null
    private var clickListener: OnClickListener? = null
    private var isDownloading = false
    private var isDownloaded = false

    constructor(
        activity: Activity,
        text: String,
        url: String,
        isForce: Boolean,
        listener: OnDownloadListener
    ) : this(activity, text, url, isForce) {
        downloadListener = listener
    }

    constructor(
        activity: Activity,
        text: String,
        url: String,
        isForce: Boolean,
        listener: OnClickListener
    ) : this(activity, text, url, isForce) {
        clickListener = listener
    }

    init {
        val view: View =
            LayoutInflater.from(this.context).inflate(R.layout.dialog_app_version_layout, null)
        view.findViewById<TextView>(R.id.tv_content).text = text
        tvDown = view.findViewById(R.id.tv_down)
        pbDown = view.findViewById(R.id.pb_down)
        pbLayout = view.findViewById(R.id.down_pb_ll)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvDown.setOnClickListener { onOkClick() }
        tvCancel.setOnClickListener {
            clickListener?.cancel()
            cancel()
        }
        if (isForce) {
            tvCancel.visibility = View.GONE
        }
        setContentView(view)
        setCancelable(!isForce)
        setCanceledOnTouchOutside(false)
    }

    private fun onOkClick() {
        pbLayout.visibility = View.VISIBLE
        val caller = clickListener
        if (caller != null) {
            caller.ok(tvDown, pbDown)
            return
        }
        if (isDownloaded) {
            downloadListener?.onInstallClick()
            return
        }
        if (isDownloading) {
            RxToast.info(activity.resources.getString(R.string.downloading))
            return
        }
        isDownloading = true
        downloadListener?.onDownloadStart()
        NetService.instances.downloadFile(url, object : DownLoadListener {
            override fun loading(progress: Int) {
                activity.runOnUiThread {
                    pbDown.progress = progress
                    tvDown.text = "$progress%"
                }
            }

            override fun finish(path: String) {
                activity.runOnUiThread {
                    isDownloading = false
                    isDownloaded = true
                    pbDown.progress = 100
                    tvDown.text = activity.getString(R.string.VersionUp)
                    downloadListener?.onDownloadComplete(path)
                }
            }

            override fun error(msg: String?) {
                activity.runOnUiThread {
                    isDownloading = false
                    tvDown.text = activity.getString(R.string.download)
                    RxToast.error(activity.getString(R.string.SaveFileError) + (msg ?: ""))
                }
            }
        })
    }
}
