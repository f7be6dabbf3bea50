/*
 * Shows a notice dialog with text from the caller, with taps on any link spans in it handled, and
 * reports taps on its confirm button to an optional OnReadClickListener. The init block builds the
 * view, so the text is fixed at construction, while the listener can be set or replaced at any
 * time.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

// 构造函数参数：context（上下文）和noticeContent（传入的文案）
class DialogNotice(context: Activity?, noticeContent: String,downloadUrl:String) : RxDialog(context!!) {

    init {
        initView(noticeContent,downloadUrl)
    }

    private fun initView(noticeContent: String,downloadUrl: String) {
        // 加载布局文件
        val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_notice_layout, null)

        // 设置传入的文案到TextView
        val textView: TextView = customView.findViewById(R.id.tv_notice_content)
        textView.text = noticeContent
        textView.movementMethod = LinkMovementMethod.getInstance()

        // 设置确定按钮的点击事件
        val sureButton: TextView = customView.findViewById(R.id.tv_sure)
        sureButton.setOnClickListener { onSureButtonClick() }
        setContentView(customView)
    }

    private fun onSureButtonClick() {
        readClickListener?.onReadClick() // 调用同意时的回调方法
    }

    interface OnReadClickListener {
        fun onReadClick()
    }

    /**
     * Both setters write this field; setListener also accepts null, after which a confirm tap does
     * nothing.
     */
    private var readClickListener: OnReadClickListener? = null

    fun getListener(): OnReadClickListener? {
        return readClickListener
    }

    fun setListener(listener: OnReadClickListener?) {
        readClickListener = listener
    }

    fun setOnReadClickListener(listener: OnReadClickListener) {
        readClickListener = listener
    }
}
