// Stand-in for the VPN core's proxy group model (com.cncat.vpn.core.model.ProxyGroup and Proxy).
// type is the clash type text ("select", "url-test", "ss", ...); delay: 0 unmeasured, -1 unreachable, else ms.
package com.cncat.vpn.core.model

data class ProxyGroup(
    val type: String,
    val proxies: List<Proxy>,
    val now: String
)

data class Proxy(
    val name: String,
    val title: String,
    val subtitle: String,
    val type: String,
    val delay: Int
)
