/*
 * Sends the two phone-binding requests through doAsync, each under its own HttpReqType, so the
 * observing screen can tell the SMS-code answer from the binding answer.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.vm.jsonBody

class BandPhoneAtyVM : PublicViewMode() {

    fun getSMSCode(phone: String) {
        doAsync(HttpReqType.GETSMSCODE) {
            // The number goes as a plain map here, while bandPhone wraps its params with jsonBody.
            NetService.instances.createHttps(HttpApi::class.java).sendSmsCode(mapOf("phoneNumber" to phone))
        }
    }

    /**
     * params: phoneNumber, vpnAccount, SMSCode, phToken. The answer is a GetSMSCodeRsp.
     */
    fun bandPhone(params: Map<String, String>) {
        doAsync(HttpReqType.BAND_PHONE) {
            NetService.instances.createHttps(HttpApi::class.java).bandPhone(jsonBody(params))
        }
    }
}
