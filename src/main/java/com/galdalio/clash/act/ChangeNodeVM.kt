/*
 * Requests the air-node list with the fields from userParams; an observer of statusData sees
 * Loading, then Success or Failure, all tagged GET_AIRNODES.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.vm.userParams

class ChangeNodeVM : PublicViewMode() {

    fun getAirNodes() {
        doAsync(HttpReqType.GET_AIRNODES) {
            NetService.instances.createHttps(HttpApi::class.java).getAirNodes(userParams())
        }
    }
}
