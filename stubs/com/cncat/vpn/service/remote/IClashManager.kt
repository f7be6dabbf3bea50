// Stand-in for the VPN core's clash control interface (com.cncat.vpn.service.remote.IClashManager).
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.ProxyGroup
import com.cncat.vpn.core.model.ProxySort

interface IClashManager {
    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    suspend fun healthCheck(group: String)
    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    suspend fun patchSelector(group: String, name: String): Boolean

    fun getSS1(signature: String): String
    fun getSS2(signature: String): String
    fun getRegisterKey(signature: String): String
    fun getRegisterKiv(signature: String): String
}
