// Stand-in for the VPN core's profile storage and subscription fetcher (used by ProfileManager,
// ClashManager and TunService): profiles in filesDir/profiles/profiles.json (gson), each profile's
// YAML in filesDir/profiles/<uuid>.yaml.
package com.cncat.vpn.service

import android.content.Context
import android.content.Intent
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.store.ServiceStore
import com.google.gson.Gson
import com.google.gson.JsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

internal object ProfileStore {
    const val USER_AGENT = "ClashforWindows/0.19.23"

    private val gson = Gson()
    private val lock = Any()
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "profiles").apply { mkdirs() }

    private fun indexFile(ctx: Context): File = File(dir(ctx), "profiles.json")

    fun configFile(ctx: Context, uuid: UUID): File = File(dir(ctx), "$uuid.yaml")

    fun load(ctx: Context): MutableList<Profile> = synchronized(lock) {
        val f = indexFile(ctx)
        if (!f.exists()) {
            mutableListOf<Profile>()
        } else try {
            gson.fromJson(f.readText(), Array<Profile>::class.java)?.toMutableList() ?: mutableListOf<Profile>()
        } catch (e: Exception) {
            Log.w("profiles unreadable", e)
            mutableListOf<Profile>()
        }
    }

    fun <T> edit(ctx: Context, block: (MutableList<Profile>) -> T): T = synchronized(lock) {
        val list = load(ctx)
        val result = block(list)
        indexFile(ctx).writeText(gson.toJson(list))
        result
    }

    fun active(ctx: Context): Profile? = load(ctx).firstOrNull { it.active }

    fun parse(text: String): Map<*, *>? = try {
        Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) as? Map<*, *>
    } catch (e: Exception) {
        Log.w("configuration unreadable", e)
        null
    }

    fun config(ctx: Context, uuid: UUID): Map<*, *>? {
        val f = configFile(ctx, uuid)
        return if (f.exists()) parse(f.readText()) else null
    }

    fun activeConfig(ctx: Context): Map<*, *>? = active(ctx)?.let { config(ctx, it.uuid) }

    fun proxies(config: Map<*, *>): List<Map<*, *>> =
        (config["proxies"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

    fun groups(config: Map<*, *>): List<Map<*, *>> =
        (config["proxy-groups"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

    fun broadcast(ctx: Context, intent: Intent) {
        ctx.sendBroadcast(intent.setPackage(ctx.packageName))
    }

    /** Writes ServiceStore.nodes (JSON array of JSON strings, one proxy map each) and announces it. */
    fun publishNodes(ctx: Context, config: Map<*, *>) {
        val array = JsonArray()
        proxies(config).forEach { array.add(gson.toJson(it)) }
        ServiceStore(ctx).nodes = array.toString()
        broadcast(ctx, Intent(Intents.ACTION_NODE_LIST))
    }

    private fun download(source: String): String {
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            val f = File(source.removePrefix("file://"))
            if (f.isFile) return f.readText()
            throw IOException("unsupported source: $source")
        }
        val request = Request.Builder().url(source).header("User-Agent", USER_AGENT).build()
        return http.newCall(request).execute().use { rsp ->
            if (!rsp.isSuccessful) throw IOException("HTTP ${rsp.code}")
            rsp.body?.string() ?: throw IOException("empty body")
        }
    }

    private fun fail(ctx: Context, uuid: UUID, reason: String) {
        Log.w("profile $uuid update failed: $reason")
        broadcast(
            ctx, Intent(Intents.ACTION_PROFILE_UPDATE_FAILED)
                .putExtra(Intents.EXTRA_UUID, uuid.toString())
                .putExtra(Intents.EXTRA_REASON, reason)
        )
    }

    /** Blocking: fetch the profile's source, keep its YAML, publish its nodes. Never throws. */
    fun fetch(ctx: Context, uuid: UUID, callback: ((FetchStatus) -> Unit)?) {
        val profile = load(ctx).firstOrNull { it.uuid == uuid }
        if (profile == null) {
            fail(ctx, uuid, "profile not found")
            return
        }
        callback?.invoke(FetchStatus(FetchStatus.Action.FetchConfiguration, listOf(profile.source), 0, 2))
        val text = try {
            download(profile.source)
        } catch (e: Exception) {
            fail(ctx, uuid, e.message ?: e.toString())
            return
        }
        callback?.invoke(FetchStatus(FetchStatus.Action.Verifying, listOf(profile.name), 1, 2))
        val config = parse(text)
        if (config == null) {
            fail(ctx, uuid, "invalid configuration")
            return
        }
        configFile(ctx, uuid).writeText(text)
        edit(ctx) { list ->
            val i = list.indexOfFirst { it.uuid == uuid }
            if (i >= 0) list[i] = list[i].copy(updatedAt = System.currentTimeMillis())
            Unit
        }
        callback?.invoke(FetchStatus(FetchStatus.Action.Verifying, listOf(profile.name), 2, 2))
        publishNodes(ctx, config)
        broadcast(
            ctx, Intent(Intents.ACTION_PROFILE_UPDATE_COMPLETED).putExtra(Intents.EXTRA_UUID, uuid.toString())
        )
    }
}
