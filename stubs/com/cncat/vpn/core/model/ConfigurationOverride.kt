// Stand-in for the VPN core's configuration override (com.cncat.vpn.core.model.ConfigurationOverride): mode only.
package com.cncat.vpn.core.model

data class ConfigurationOverride(
    var mode: TunnelState.Mode? = null
)
