// Stand-in for the VPN core's proxy ordering choice (com.cncat.vpn.core.model.ProxySort).
package com.cncat.vpn.core.model

enum class ProxySort {
    Default, Title, Delay
}
