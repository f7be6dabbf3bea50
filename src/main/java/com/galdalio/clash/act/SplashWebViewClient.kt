/*
 * Logs each page load of the splash captcha WebView. When a page finishes, it replaces the text of
 * its first h3 element with the localized slide_verification string.
 */
package com.galdalio.clash.act

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.R

/**
 * WebViewClient of the splash captcha page: keeps navigation inside the WebView, logs page loads
 * and titles the page with slide_verification in the app's language.
 */
class SplashWebViewClient : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("splash web page started==>$url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("splash web page finished==>$url")
        val title = view?.context?.getString(R.string.slide_verification) ?: return
        // The title sits inside single quotes in the script, so it must contain no single quote; a
        // page with no h3 makes the script fail inside the page.
        view.evaluateJavascript("document.querySelector('h3').textContent = '$title'", null)
    }
}
