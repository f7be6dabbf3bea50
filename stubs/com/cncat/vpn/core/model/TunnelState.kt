// Stand-in for the VPN core's tunnel mode model (com.cncat.vpn.core.model.TunnelState).
package com.cncat.vpn.core.model

data class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct, Global, Rule, Script
    }
}
