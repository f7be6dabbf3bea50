/*
 * Holds shared pieces for OkHttp callers: a result interface for asynchronous calls, a cookie jar
 * fed from a fixed name-to-value map, and HTTP method name constants.
 */
package com.galdalio.clash.net.http

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

abstract class OkHttpBase {
    companion object {
        /**
         * Only code inside OkHttpBase can assign this, and reading it before that assignment
         * throws UninitializedPropertyAccessException.
         */
        @Volatile lateinit var client: OkHttpClient
            private set
        private val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(x509Certificates: Array<X509Certificate>?, s: String?) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(x509Certificates: Array<X509Certificate>?, s: String?) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })
    }
    /**
     * success carries the body text, failed carries a transport exception, and error carries an
     * app-level code and message.
     */
    interface MyNetCall {
        fun success(call: Call, response: String?)
        fun failed(call: Call, e: Exception?)
        fun error(errorCode: Int, message: String)
    }
    /**
     * Every map entry is sent as a cookie scoped to the request's host, and cookies from responses
     * are dropped.
     */
    class SetCookieJar : CookieJar {
        lateinit var cookieStore : Map<String, String>
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies = ArrayList<Cookie>()
            cookieStore.entries.forEach {
                cookies.add(Cookie.Builder()
                    .name(it.key)
                    .value(it.value)
                    .domain(url.host)
                    .build())
            }
            return cookies
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}
    }
    /**
     * Plain string constants for HTTP method names.
     */
    interface ReqMethod {
        companion object {
            const val GET = "GET"
            const val POST = "POST"
        }
    }
}
