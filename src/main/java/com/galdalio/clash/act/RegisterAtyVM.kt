/*
 * Sends the two requests of the registration flow: asking for an SMS code and registering with it.
 * Each method creates an HttpApi service over HTTPS and passes the call to doAsync under its own
 * HttpReqType, so the result comes back tagged with that type.
 */
package com.galdalio.clash.act

import com.google.gson.Gson
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RegisterAtyVM : PublicViewMode() {

    fun getSMSCode(phone: String) {
        val apiService =
            NetService.instances.createHttps(HttpApi::class.java)
        // The phone number is sent as a one-entry map under the phoneNumber key.
        val map = mutableMapOf<String,String>()
        map["phoneNumber"] = phone
        doAsync(HttpReqType.GETSMSCODE) {
            apiService.sendSmsCode(map)
        }
    }

    fun registerBySMSCode(params: Map<String,String>) {
        val apiService =
            NetService.instances.createHttps(HttpApi::class.java)
        val jsonString = Gson().toJson(params)
        // The params map is serialized to JSON and sent as the raw request body with a UTF-8 JSON
        // media type.
        val requestBody = jsonString!!.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.BaseREGISTER) {
            apiService.registerBySMSCode(requestBody)
        }
    }
}
