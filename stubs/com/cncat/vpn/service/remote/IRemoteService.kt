// Stand-in for the VPN core's remote service handle (com.cncat.vpn.service.remote.IRemoteService).
package com.cncat.vpn.service.remote

interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager
}
