// Stand-in for the VPN core's profile fetch progress (com.cncat.vpn.core.model.FetchStatus).
package com.cncat.vpn.core.model

data class FetchStatus(
    val action: Action,
    val args: List<String>,
    val progress: Int,
    val max: Int
) {
    enum class Action {
        FetchConfiguration, FetchProviders, Verifying
    }
}
