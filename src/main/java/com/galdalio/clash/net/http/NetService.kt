/*
 * Builds and caches OkHttp clients and Retrofit service proxies for the app's API, and downloads
 * files into the app's storage. The singleton creates one shared httpClient on first use, with
 * body logging, retries, 30-second timeouts and the platform's TLS checks, and createHttps and
 * createHttpsEncodeStr both reuse it. Each proxy is bound to the base URL read from MMKV when the
 * proxy is created, so a host change reaches only proxies made afterwards. downloadFile uses its
 * own client, streams the body to disk and reports progress through a DownLoadListener on OkHttp's
 * callback thread.
 */
package com.galdalio.clash.net.http

import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.listener.DownLoadListener
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class NetService private constructor() : INetService {

    companion object {
        /**
         * SYNCHRONIZED lazy init means concurrent first accesses still create exactly one
         * NetService.
         */
        val instances: NetService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetService() }
        fun getCurrentUrl(): String {
            val mmkv: MMKV = MMKV.defaultMMKV()
            // The host is read on every call rather than cached, and the default applies only
            // while the key has never been written; Retrofit rejects a base URL whose path does
            // not end in '/', so any stored host must keep the trailing slash.
            return mmkv.decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST, "https://api.example/")!!
        }
    }

    // The platform's trust managers: only certificates that chain to a trusted root pass
    val trustManagers : Array<TrustManager> = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers

    /**
     * Shared by the Retrofit builders and filled by getClient; downHttpClient is separate and
     * serves only downloadFile.
     */
    var httpClient : OkHttpClient? = null
    var downHttpClient : OkHttpClient? = null

    // Accepts only the host names that the server's certificate names
    fun hostnameVerifier() : HostnameVerifier {
        return OkHostnameVerifier
    }

    /**
     * No client is passed, so Retrofit builds its own default OkHttpClient and none of the
     * timeouts or logging below apply; with only the scalars converter, the interface methods must
     * use String, primitive or raw body types.
     */
    fun createFreeBaseUrl(baseUrl : String) : HttpApi {
        return Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl(baseUrl).build().create(HttpApi::class.java)
    }

    fun <T> createHttps(tClass: Class<T>) : T {
        val retrofit = Retrofit.Builder().apply {
            // getClient repeats this null check under a lock, so this outer check only skips the
            // call once a client exists.
            if (httpClient == null) {
                httpClient = getClient()
            }
            client(httpClient!!)
            // The URL is fixed into this proxy at creation; later host changes need a new proxy.
            baseUrl(NetService.getCurrentUrl())
            addConverterFactory(GsonConverterFactory.create())
        }.build()
        Log.d("getCurrentUrl==>${getCurrentUrl()}, param==>")
        return retrofit.create(tClass)
    }

    fun <T> createHttpsEncodeStr(tClass: Class<T>) : T {
        val retrofit = Retrofit.Builder().apply {
            if (httpClient == null) {
                httpClient = getClient()
            }
            client(httpClient!!)
            baseUrl(NetService.getCurrentUrl())
            // Retrofit tries converters in the order they were added, so String and primitive
            // types go through the scalars converter and all other types fall through to Gson.
            addConverterFactory(ScalarsConverterFactory.create())
            addConverterFactory(GsonConverterFactory.create())
        }.build()
        return retrofit.create(tClass)
    }

    fun createSslSocketFactory(): SSLSocketFactory {
        // A new context is built for each client, so every client gets its own socket factory.
        val sc = SSLContext.getInstance("TLSv1.2")
        sc.init(null, trustManagers, SecureRandom())
        return sc.socketFactory
    }

    /**
     * This client has no logging interceptor and no overall call timeout, unlike httpsClient.
     */
    override fun httpClient(connTO: Long, readTO: Long, writeTO: Long) : OkHttpClient {
        val client = OkHttpClient.Builder()
            .connectTimeout(connTO, TimeUnit.SECONDS)
            .writeTimeout(writeTO, TimeUnit.SECONDS)
            .readTimeout(readTO, TimeUnit.SECONDS)
            .sslSocketFactory(createSslSocketFactory(), trustManagers[0] as X509TrustManager)
            .build()
        return client
    }

    override fun httpsClient(connTO: Long, readTO: Long, writeTO: Long) : OkHttpClient {
        val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Log.d(message)
            }
        }).apply { level = HttpLoggingInterceptor.Level.BODY }
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(connTO, TimeUnit.SECONDS)
            .writeTimeout(writeTO, TimeUnit.SECONDS)
            .readTimeout(readTO, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .sslSocketFactory(createSslSocketFactory(), trustManagers[0] as X509TrustManager)
            .hostnameVerifier(hostnameVerifier())
            .build()
        return client
    }

    /**
     * Passes each request through unchanged and logs non-2xx responses and exceptions, so callers
     * still get the same response or the same exception.
     */
    class ExceptionLoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response: Response? = null

            try {
                response = chain.proceed(request)
                if (!response.isSuccessful) {
                    logFailure(request, response.code, null)
                }
                return response
            } catch (e: Exception) {
                logFailure(request, null, e)
                throw e
            }
        }

        fun logFailure(request: Request, code: Int?, e: Exception?) {
            val sb = StringBuilder()
            sb.append("URL: ${request.url}\n")
            sb.append("Method: ${request.method}\n")
            sb.append("Headers: ${request.headers}\n")
            sb.append("Body: ${request.body}\n")
            if (code != null) {
                sb.append("Response Code: $code\n")
            }
            if (e != null) {
                sb.append("Exception: ${e.message}\n")
                sb.append(e.stackTraceToString())
            }

            // Written to System.out, not through Log.
            System.out.println("❌ 网络请求异常：\n" + sb.toString())
        }
    }

    fun downloadFile(url: String, downLoadListener: DownLoadListener) {
        if (null == downHttpClient) {
            // Created on the first download and then reused; the arguments are connect, read and
            // write timeouts in seconds.
            downHttpClient = httpsClient(30, 60, 60)
        }
        val request = Request.Builder().get().url(url).build()
        // enqueue returns at once, and every listener callback below runs on an OkHttp worker
        // thread.
        downHttpClient?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downLoadListener.error(e.localizedMessage)
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                if (!response.isSuccessful) {
                    response.close()
                    downLoadListener.error("HTTP ${response.code}")
                } else if (body != null) {
                    try {
                        // The name is the last path segment: ".../files/app.apk" gives "app.apk",
                        // a URL ending in '/' gives an empty name and the fallback, and a query
                        // string stays part of the name.
                        var fileName = url.substring(url.lastIndexOf('/') + 1)
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = "1011.apk"
                        }
                        val downDir = File(MainApplication.getApp()?.getExternalFilesDir(null), "Download")
                        if (!downDir.exists()) {
                            downDir.mkdirs()
                        }
                        val file = File(downDir, fileName)
                        // Any earlier file with the same name is removed first, so the new
                        // download replaces it.
                        if (file.exists()) {
                            file.delete()
                        }
                        // contentLength is -1 when the server sends no length, and then no
                        // progress is reported.
                        val totalLength = body.contentLength()
                        FileOutputStream(file).use { fileOutputStream ->
                            body.byteStream().use { inputStream ->
                                val buffer = ByteArray(2048)
                                var bytesRead: Int
                                var totalBytesRead = 0L
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    fileOutputStream.write(buffer, 0, bytesRead)
                                    totalBytesRead += bytesRead
                                    if (totalLength > 0) {
                                        // The count is multiplied before it is divided, so
                                        // precision is kept: with 5000 bytes in total, after 2048
                                        // bytes the listener gets 204800 / 5000 = 40.
                                        downLoadListener.loading(((totalBytesRead * 100) / totalLength).toInt())
                                    }
                                }
                            }
                        }
                        // Runs only after both use blocks have closed their streams, so the file
                        // is complete on disk.
                        downLoadListener.finish(file.absolutePath)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        downLoadListener.error(ex.localizedMessage)
                    }
                } else {
                    downLoadListener.error("Response body is null")
                }
            }
        })
    }

    /**
     * Sends every entry of cookieStore as a cookie for the request's host, and ignores Set-Cookie
     * headers in responses; cookieStore must be assigned before the first request, or lateinit
     * throws UninitializedPropertyAccessException.
     */
    class SetCookieJar : CookieJar {
        lateinit var cookieStore : Map<String, String>
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies = ArrayList<Cookie>()
            cookieStore.entries.forEach {
                cookies.add(
                    Cookie.Builder()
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
     * Adapts OkHttp results to MyNetCall: only status 200 counts as success, and any other code,
     * including other 2xx codes, becomes error 555.
     */
    class PostAsncForResultCallback : Callback {
        lateinit var callback : OkHttpBase.MyNetCall
        override fun onFailure(call: Call, e: IOException) {
            callback.failed(call, e)
        }
        override fun onResponse(call: Call, response: Response) {
            android.util.Log.i(Conf.TAG, "postAsncForResult response.code(): ${response.code}")
            if (HttpURLConnection.HTTP_OK == response.code) {
                // string() reads the whole body and closes the response; a missing body gives
                // null, which TextUtils.isEmpty treats as empty.
                val rsp = response.body?.string()
                if (TextUtils.isEmpty(rsp)) {
                    callback.error(555, "接口数据为空.")
                } else {
                    callback.success(call, rsp)
                }
            } else {
                response.close()
                callback.error(555, "接口调用出错.")
            }
        }
    }


    /**
     * Builds the shared client once under the instance lock; the second null check stops a thread
     * that was waiting on the lock from building another client.
     */
    fun getClient(): OkHttpClient {
        if (null == httpClient) {
            synchronized(this@NetService) {
                if (null == httpClient) {
                    httpClient = httpsClient(30, 30, 30)
                }
            }
        }
        return httpClient!!
    }
}
