/*
 * Shows the service terms or the privacy policy in a WebView, picked by a string extra that is
 * read in onStart. onCreate inflates the layout and sets up the WebView once. onStart then sets
 * the header text and loads the remote page, so the page reloads each time the screen comes back
 * to the foreground. Each page URL carries the app name from R.string.jifei as a query parameter.
 * A saved language choice in MMKV, or else the device locale, decides which branch does the load.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants

class ProtocolActivity : BaseActivity(){
    /**
     * Looked up on every access rather than cached, so it must not be read before setContentView
     * runs in onCreate.
     */
    val webView : WebView
        get() = findViewById(R.id.webView)

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled(true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled=true
            allowFileAccess=true
            // Every load fetches the page from the network instead of a cached copy.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode=WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

            // The progress callback is empty, so no loading progress is shown.
            webView.webChromeClient=object : WebChromeClient(){
                override fun onProgressChanged(view: WebView?, newProgress: Int) {

                }
            }

        // Links clicked inside the page are opened in an external app
        webView.webViewClient=object :WebViewClient(){
            // Returning true stops the WebView from navigating itself and hands the URL to an
            // ACTION_VIEW intent instead. If no app can open it, the exception is caught and the
            // current page stays. A direct loadUrl call is not routed through here.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                Log.d("shouldOverrideUrlLoading url ==>$url")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_and_privacy)
        // Runs before onStart, so the settings and clients are in place before the first loadUrl.
        setupWebView()
    }

    fun loadAgreeHtml(){
        webView.loadUrl("https://pub-files.example/html/zuolian/agreement.html?app_name=${resources.getString(R.string.jifei)}")
    }

    fun loadPriHtml(){
        webView.loadUrl("https://pub-files.example/html/zuolian/privacy.html?app_name=${resources.getString(R.string.jifei)}")
    }

    override fun onStart() {
        super.onStart()
        // If the extra is missing, clickType is null. The header then shows PrivacyPolicy, but
        // neither branch below loads a page.
        val clickType=intent.getStringExtra(BZYConstants.EXTRA_KEY_AGREEMENT)
        title.text = resources.getString(if (clickType == BZYConstants.EXTRA_USER_AGREEMENT) R.string.ServiceTerms else R.string.PrivacyPolicy)
        if(clickType==BZYConstants.EXTRA_USER_AGREEMENT){
            // The default is an empty string, so both a missing key and an empty value count as no
            // saved choice and fall back to the system locale.
            val lanUserSelect=MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")
            if(lanUserSelect.isNullOrEmpty()){
                //用户未选择语言 跟随系统语言

                val configuration = resources.configuration
                // For example, Hong Kong Chinese gives language "zh" and country "HK".
                val locale = configuration.locale
                val language = locale.language
                val country = locale.country
                if (language == "en") {
                    webView.loadUrl("https://pub-files.example/html/zuolian/agreement.html?app_name=${resources.getString(R.string.jifei)}")

                } else if (language == "zh" && country == "HK") {

                   loadAgreeHtml()
                } else {
                    loadAgreeHtml()
                }
            }else{

                // A saved value other than these three matches no branch, and no page is loaded.
                when(lanUserSelect){
                    "English"->{
                        webView.loadUrl("https://pub-files.example/html/zuolian/agreement.html?app_name=${resources.getString(R.string.jifei)}")
                    }
                    "Chinese-CN"->{
                        loadAgreeHtml()
                    }
                    "Chinese-HK"->{
                        loadAgreeHtml()
                    }
                }
            }
        }else if(clickType==BZYConstants.EXTRA_PRIVACY_AGREEMENT){
            // Same language handling as the agreement branch, but loads the privacy page.
            val lanUserSelect=MMKV.defaultMMKV().decodeString(BZYConstants.languageInfo, "")
            if(lanUserSelect.isNullOrEmpty()){
                //用户未选择语言 跟随系统语言

                val configuration = resources.configuration
                val locale = configuration.locale
                val language = locale.language
                val country = locale.country
                if (language == "en") {
                    webView.loadUrl("https://pub-files.example/html/zuolian/privacy.html?app_name=${resources.getString(R.string.jifei)}")

                } else if (language == "zh" && country == "HK") {

                    loadPriHtml()
                } else {
                    loadPriHtml()
                }
            }else{
                // As above, an unrecognised saved language leaves the WebView empty.
                when(lanUserSelect){
                    "English"->{
                        webView.loadUrl("https://pub-files.example/html/zuolian/privacy.html?app_name=${resources.getString(R.string.jifei)}")
                    }
                    "Chinese-CN"->{
                        loadPriHtml()
                    }
                    "Chinese-HK"->{
                        loadPriHtml()
                    }
                }
            }
        }
    }

}
