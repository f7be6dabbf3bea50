package com.galdalio.clash.vm

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class LoginAtyVM : PublicViewMode() {

    /**
     * user, password and oaid arrive AES-hex-encrypted.
     */
    fun login(user: String, password: String, oaid: String) {
        doAsync(HttpReqType.LOGIN) {
            NetService.instances.createHttps(HttpApi::class.java)
                .login(jsonBody(mapOf("phoneNumber" to user, "password" to password, "oaid" to oaid)))
        }
    }

    fun upgradeVersion() {
        doAsync(HttpReqType.GETAPPVERION) {
            NetService.instances.createHttps(HttpApi::class.java).appVersionCheck(versionParams())
        }
    }
}
