/*
 * Builds the request bodies and parameters that the splash-screen calls send, and runs those calls
 * through PublicViewMode's doAsync, each tagged with an HttpReqType. userParams reads the stored
 * session from the default MMKV. versionParams reads the installed package's version. jsonBody
 * turns a string map into a UTF-8 JSON body with Gson. requireOk turns a GetSMSCodeRsp whose code
 * is not 1000 into an exception. Every call builds a fresh HttpApi through
 * NetService.instances.createHttps. The file download goes straight to NetService and reports
 * through a callback instead of doAsync.
 */
package com.galdalio.clash.vm

import com.cncat.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The stored session as request parameters: ph_token, remember_username and user_id, each ""
 * when missing.
 */
fun userParams(): HashMap<String, String> {
    val mmkv = MMKV.defaultMMKV()
    return hashMapOf(
        "phToken" to (mmkv.decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "") ?: ""),
        "phoneNumber" to (mmkv.decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "") ?: ""),
        "userId" to (mmkv.decodeString(BZYConstants.MMKV_KEY_USER_ID, "") ?: "")
    )
}

/**
 * Gson writes the map as one flat JSON object. For example, mapOf("phoneNumber" to "a", "password"
 * to "b") becomes {"phoneNumber":"a","password":"b"}.
 */
fun jsonBody(params: Map<String, String>): RequestBody =
    Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())

/**
 * Turns a non-1000 answer into an exception, so the caller sees a Failure carrying the message.
 */
fun GetSMSCodeRsp.requireOk(): GetSMSCodeRsp {
    if (code != 1000) {
        // When the message is null or empty, the code in parentheses is used instead, so code 1001
        // with no message throws "(1001)".
        throw IllegalStateException(if (message.isNullOrEmpty()) "($code)" else message)
    }
    return this
}

/**
 * App version and package for the version check.
 */
fun versionParams(): HashMap<String, String> {
    // pkg is a fixed package name, not app.packageName, and terminalType is always "2". These two
    // entries are sent even if the lookups below fail.
    val params = hashMapOf("pkg" to "com.jsq.jifeng", "terminalType" to "2")
    try {
        val app = MainApplication.getApp()
        // When getApp returns null, versionCode and versionName are left out of the map entirely.
        if (app != null) {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            params["versionCode"] = info.longVersionCode.toString()
            // A null versionName is sent as an empty value rather than dropped.
            params["versionName"] = info.versionName ?: ""
        }
    } catch (e: Exception) {
        Log.d("versionParams failed: ${e.message}", e)
    }
    return params
}

/**
 * Each method returns without waiting; the network work runs inside doAsync or NetService's
 * download.
 */
class SplashAtyVM : PublicViewMode() {

    /**
     * body is {"data": hex of the register JSON encrypted with the register key and iv}.
     */
    fun registerByEncryption(body: Map<String, String>) {
        doAsync(HttpReqType.REGISTER) {
            // The map passes through jsonBody unchanged, so the caller must already have placed
            // the encrypted data field in it.
            NetService.instances.createHttps(HttpApi::class.java).registerByEncryption(jsonBody(body))
        }
    }

    /**
     * user and password arrive AES-hex-encrypted.
     */
    fun login(user: String, password: String) {
        doAsync(HttpReqType.LOGIN) {
            // The two values are sent exactly as given, under the keys phoneNumber and password;
            // no encryption happens here.
            NetService.instances.createHttps(HttpApi::class.java)
                .login(jsonBody(mapOf("phoneNumber" to user, "password" to password)))
        }
    }

    fun appCheck() {
        doAsync(HttpReqType.App_VERION_CHECK) {
            // Unlike login and register, the version check passes versionParams as a plain map
            // instead of a JSON body.
            NetService.instances.createHttps(HttpApi::class.java).appVersionCheck(versionParams())
        }
    }

    /**
     * progress gets (percent, null) while loading, (100, path) when the file is saved and
     * (-1, null) on failure. It is called on a network thread.
     */
    fun downLoadFile(url: String, progress: (Int, String?) -> Unit) {
        // The outer parameter is copied because the listener's loading method has its own
        // parameter named progress, which would shadow it inside the object.
        val onProgress = progress
        NetService.instances.downloadFile(url, object : DownLoadListener {
            override fun loading(progress: Int) {
                onProgress(progress, null)
            }

            override fun finish(path: String) {
                onProgress(100, path)
            }

            override fun error(msg: String?) {
                Log.d("downLoadFile failed: $msg")
                // An error never carries a path, so callers can test for -1 to tell a failure from
                // the 100 sent on finish; the message is only logged.
                onProgress(-1, null)
            }
        })
    }
}
