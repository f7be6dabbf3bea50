// Stand-in for the VPN core's profile manager (com.cncat.vpn.service.ProfileManager): profiles kept in
// app storage (ProfileStore); commit/update fetch the subscription and publish its nodes.
package com.cncat.vpn.service

import android.content.Context
import android.content.Intent
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class ProfileManager(context: Context) : IProfileManager {
    private val context: Context = context.applicationContext ?: context

    private fun changed() = ProfileStore.broadcast(context, Intent(Intents.ACTION_PROFILE_CHANGED))

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID =
        withContext(Dispatchers.IO) {
            val profile = Profile(UUID.randomUUID(), name, type, source, false, 0L, 0L)
            ProfileStore.edit(context) { it.add(profile) }
            changed()
            profile.uuid
        }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        withContext(Dispatchers.IO) {
            ProfileStore.edit(context) { list ->
                val i = list.indexOfFirst { it.uuid == uuid }
                if (i >= 0) list[i] = list[i].copy(name = name, source = source, interval = interval)
                Unit
            }
            changed()
        }
    }

    override suspend fun commit(uuid: UUID, callback: ((FetchStatus) -> Unit)?) {
        withContext(Dispatchers.IO) { ProfileStore.fetch(context, uuid, callback) }
    }

    override suspend fun update(uuid: UUID) {
        withContext(Dispatchers.IO) { ProfileStore.fetch(context, uuid, null) }
    }

    override suspend fun delete(uuid: UUID) {
        withContext(Dispatchers.IO) {
            ProfileStore.edit(context) { list -> list.removeAll { it.uuid == uuid } }
            ProfileStore.configFile(context, uuid).delete()
            changed()
        }
    }

    override suspend fun setActive(profile: Profile) {
        withContext(Dispatchers.IO) {
            val found = ProfileStore.edit(context) { list ->
                val hit = list.any { it.uuid == profile.uuid }
                if (hit) {
                    for (i in list.indices) list[i] = list[i].copy(active = list[i].uuid == profile.uuid)
                }
                hit
            }
            if (found) {
                changed()
                // An already fetched profile publishes its nodes at once.
                ProfileStore.config(context, profile.uuid)?.let { ProfileStore.publishNodes(context, it) }
            }
        }
    }

    override suspend fun queryActive(): Profile? = withContext(Dispatchers.IO) { ProfileStore.active(context) }

    override suspend fun queryAll(): List<Profile> = withContext(Dispatchers.IO) { ProfileStore.load(context) }

    override suspend fun queryByUUID(uuid: UUID): Profile? =
        withContext(Dispatchers.IO) { ProfileStore.load(context).firstOrNull { it.uuid == uuid } }
}
