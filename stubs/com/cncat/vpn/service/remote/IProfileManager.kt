// Stand-in for the VPN core's profile store interface (com.cncat.vpn.service.remote.IProfileManager).
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String, source: String = ""): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID, callback: ((FetchStatus) -> Unit)? = null)
    suspend fun update(uuid: UUID)
    suspend fun delete(uuid: UUID)
    suspend fun setActive(profile: Profile)
    suspend fun queryActive(): Profile?
    suspend fun queryAll(): List<Profile>
    suspend fun queryByUUID(uuid: UUID): Profile?
}
