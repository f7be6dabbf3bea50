// Stand-in for the VPN core's subscription profile record (com.cncat.vpn.service.model.Profile).
// interval is in milliseconds; updatedAt is the time of the last successful fetch (0 = never).
package com.cncat.vpn.service.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val active: Boolean,
    val interval: Long,
    val updatedAt: Long = 0L
) {
    enum class Type {
        File, Url, External
    }
}
