/*
 * Runs the two steps of resetting a forgotten password by phone: asking for an SMS code, then
 * sending the new password twice together with that code.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.vm.jsonBody
import com.galdalio.clash.vm.requireOk

/**
 * Both calls answer Success only for code 1000; any other code arrives as a Failure with the
 * backend's message, which the screen shows.
 */
class ForGetPwdVM : PublicViewMode() {

    fun phPwdSMSCode(account: String) {
        doAsync(HttpReqType.PwdSMSCode) {
            // requireOk runs inside the block, so a non-1000 code throws there and doAsync's catch
            // turns it into the Failure.
            NetService.instances.createHttps(HttpApi::class.java)
                .phPwdSMSCode(mapOf("phoneNumber" to account))
                .requireOk()
        }
    }

    /**
     * pwd and pwdCheck are sent as given; nothing here compares them or checks them for blank.
     */
    fun phChangeForget(account: String, pwd: String, pwdCheck: String, code: String) {
        doAsync(HttpReqType.ChangeForget) {
            NetService.instances.createHttps(HttpApi::class.java)
                .phChangeForget(
                    jsonBody(
                        mapOf(
                            "phoneNumber" to account,
                            "password" to pwd,
                            "passwordCheck" to pwdCheck,
                            "smsCode" to code
                        )
                    )
                )
                .requireOk()
        }
    }
}
