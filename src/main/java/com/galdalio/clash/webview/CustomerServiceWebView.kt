/*
 * Shows the customer-service page in a WebView. It tries three host lookups in a fixed order and
 * stops at the first one that yields an http address. Each lookup gets a callback from
 * hostCallback whose failure path starts the next lookup, so the chain is written inside out. A
 * found address is saved in MMKV under the kefu host key before it is loaded. Views are only
 * touched inside runOnUiThread, and only while the activity is not destroyed.
 */
package com.galdalio.clash.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.RxToast

/**
 * 在线客服: finds the customer-service page address (local host, then the two mirrors), keeps it
 * as kefu_host and shows it. When all three fail, the last stored address is shown.
 */
class CustomerServiceWebView : BaseActivity() {

    private lateinit var csWebView: WebView
    /**
     * Owned by this activity and used only for the three host lookups.
     */
    private val publicViewMode = PublicViewMode()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_service_webview_layout)
        title.text = resources.getString(R.string.OnlineCustomerService)
        csWebView = findViewById(R.id.csWebView)
        // JavaScript and DOM storage are enabled for the loaded page. The plain WebViewClient
        // keeps link navigation inside this WebView instead of handing it to another app.
        csWebView.settings.javaScriptEnabled = true
        csWebView.settings.domStorageEnabled = true
        csWebView.webViewClient = WebViewClient()
        loadKefuHost()
    }

    private fun loadKefuHost() {
        // The nesting sets the fallback order. getLocalHost runs first; its failure calls
        // getCustomServiceNet; that failure calls getCustomServiceNetS3; and that last failure
        // shows the stored address.
        publicViewMode.getLocalHost(hostCallback {
            publicViewMode.getCustomServiceNet(hostCallback {
                publicViewMode.getCustomServiceNetS3(hostCallback {
                    runOnUiThread { onAllFailed() }
                })
            })
        })
    }

    /**
     * The body is the address itself, or, like the host lists, its encrypted hex form. Anything
     * else counts as a failure and moves on to onFail.
     */
    private fun hostCallback(onFail: () -> Unit) = object : AsyncBodyCallback {
        override fun suc(body: String) {
            val text = body.trim()
            // A body starting with http is used as it is. Anything else is decrypted, and a
            // decryption exception becomes null instead of escaping the callback.
            val host = if (text.startsWith("http")) text
            else runCatching { AESUtil.decrypt(text) }.getOrNull()?.trim()
            // The decrypted text must also start with http, so text that decrypts without error
            // but is not an address still moves on to onFail.
            if (host.isNullOrEmpty() || !host.startsWith("http")) {
                onFail()
                return
            }
            Log.d("kefu host found")
            // Saved before loading, so that onAllFailed can fall back to this address the next
            // time all three lookups fail.
            MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_KEFU_HOST, host)
            runOnUiThread {
                if (!isDestroyed) csWebView.loadUrl(host)
            }
        }

        override fun err() {
            onFail()
        }
    }

    private fun onAllFailed() {
        // The chain can end after the screen is gone; this check keeps the toast and loadUrl off a
        // destroyed activity.
        if (isDestroyed) return
        RxToast.error(resources.getString(R.string.service_failed))
        val stored = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_KEFU_HOST)
        if (!stored.isNullOrEmpty()) {
            csWebView.loadUrl(stored)
        }
    }

}
