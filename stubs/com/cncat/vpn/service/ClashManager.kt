// Stand-in for the VPN core's clash controller (com.cncat.vpn.service.ClashManager): answers from the
// active profile's YAML; selections, measured delays and the Session override live in memory for the
// process, the Persist override in SharedPreferences; healthCheck measures a TCP connect per proxy.
package com.cncat.vpn.service

import android.content.Context
import android.content.Intent
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.Proxy
import com.cncat.vpn.core.model.ProxyGroup
import com.cncat.vpn.core.model.ProxySort
import com.cncat.vpn.core.model.TunnelState
import com.cncat.vpn.service.remote.IClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class ClashManager(context: Context) : IClashManager {
    private val context: Context = context.applicationContext ?: context

    companion object {
        private const val GLOBAL = "GLOBAL"
        private const val CONNECT_TIMEOUT_MS = 2000
        private val selections = ConcurrentHashMap<String, String>()
        private val delays = ConcurrentHashMap<String, Int>()

        @Volatile
        private var session = ConfigurationOverride()
    }

    private val prefs get() = context.getSharedPreferences("clash_override", Context.MODE_PRIVATE)

    private fun nameOf(map: Map<*, *>): String = map["name"]?.toString() ?: ""

    private fun members(group: Map<*, *>): List<String> =
        (group["proxies"] as? List<*>)?.map { it.toString() } ?: emptyList()

    private fun currentMode(config: Map<*, *>?): TunnelState.Mode {
        session.mode?.let { return it }
        prefs.getString("mode", null)?.let { saved -> TunnelState.Mode.values().firstOrNull { it.name == saved }?.let { return it } }
        val text = config?.get("mode")?.toString() ?: return TunnelState.Mode.Rule
        return TunnelState.Mode.values().firstOrNull { it.name.equals(text, true) } ?: TunnelState.Mode.Rule
    }

    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        withContext(Dispatchers.IO) {
            val config = ProfileStore.activeConfig(context) ?: return@withContext emptyList<String>()
            val names = ProfileStore.groups(config)
                .filter { !excludeNotSelectable || it["type"]?.toString() == "select" }
                .map { nameOf(it) }
            if (currentMode(config) == TunnelState.Mode.Global) listOf(GLOBAL) + names else names
        }

    override suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup =
        withContext(Dispatchers.IO) {
            val config = ProfileStore.activeConfig(context)
                ?: return@withContext ProxyGroup("select", emptyList(), "")
            val proxies = ProfileStore.proxies(config).associateBy { nameOf(it) }
            val groups = ProfileStore.groups(config).associateBy { nameOf(it) }
            val type: String
            val entries: List<String>
            if (name == GLOBAL) {
                type = "select"
                entries = groups.keys.toList() + proxies.keys.toList()
            } else {
                val group = groups[name] ?: return@withContext ProxyGroup("select", emptyList(), "")
                type = group["type"]?.toString() ?: "select"
                entries = members(group)
            }
            val list = entries.map { entry ->
                val entryType = proxies[entry]?.get("type")?.toString()
                    ?: groups[entry]?.get("type")?.toString() ?: entry
                Proxy(entry, entry, entryType, entryType, delays[entry] ?: 0)
            }
            val sorted = when (proxySort) {
                ProxySort.Default -> list
                ProxySort.Title -> list.sortedBy { it.title }
                ProxySort.Delay -> list.sortedBy { if (it.delay > 0) it.delay else Int.MAX_VALUE }
            }
            ProxyGroup(type, sorted, selections[name] ?: entries.firstOrNull() ?: "")
        }

    private fun measure(proxy: Map<*, *>): Int {
        val server = proxy["server"]?.toString() ?: return -1
        val port = (proxy["port"] as? Number)?.toInt() ?: proxy["port"]?.toString()?.toIntOrNull() ?: return -1
        return try {
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(server, port), CONNECT_TIMEOUT_MS)
                ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
            }
        } catch (e: Exception) {
            -1
        }
    }

    override suspend fun healthCheck(group: String) {
        withContext(Dispatchers.IO) {
            val config = ProfileStore.activeConfig(context) ?: return@withContext
            val proxies = ProfileStore.proxies(config).associateBy { nameOf(it) }
            val groups = ProfileStore.groups(config).associateBy { nameOf(it) }
            // Proxies reached from the group, through nested groups.
            val targets = LinkedHashSet<String>()
            fun collect(entry: String, seen: MutableSet<String>) {
                if (proxies.containsKey(entry)) targets.add(entry)
                else groups[entry]?.takeIf { seen.add(entry) }?.let { g -> members(g).forEach { collect(it, seen) } }
            }
            if (group == GLOBAL) targets.addAll(proxies.keys) else collect(group, HashSet())
            val results = coroutineScope {
                targets.map { n -> async { n to measure(proxies.getValue(n)) } }.awaitAll()
            }
            results.forEach { (n, d) -> delays[n] = d }
            // A group's delay is its best reachable member's.
            groups.values.forEach { g ->
                val best = members(g).mapNotNull { delays[it] }.filter { it > 0 }.minOrNull()
                val value = best ?: if (members(g).any { delays.containsKey(it) }) -1 else null
                if (value != null) delays[nameOf(g)] = value
            }
        }
    }

    override suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        withContext(Dispatchers.IO) {
            when (slot) {
                Clash.OverrideSlot.Session -> session.copy()
                Clash.OverrideSlot.Persist -> ConfigurationOverride(
                    prefs.getString("mode", null)?.let { saved -> TunnelState.Mode.values().firstOrNull { it.name == saved } }
                )
            }
        }

    override suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        withContext(Dispatchers.IO) {
            when (slot) {
                Clash.OverrideSlot.Session -> session = configuration.copy()
                Clash.OverrideSlot.Persist -> prefs.edit().putString("mode", configuration.mode?.name).commit()
            }
            ProfileStore.broadcast(context, Intent(Intents.ACTION_OVERRIDE_CHANGED))
        }
    }

    override suspend fun patchSelector(group: String, name: String): Boolean =
        withContext(Dispatchers.IO) {
            val config = ProfileStore.activeConfig(context) ?: return@withContext false
            val groups = ProfileStore.groups(config).associateBy { nameOf(it) }
            val allowed = if (group == GLOBAL) {
                groups.containsKey(name) || ProfileStore.proxies(config).any { nameOf(it) == name }
            } else {
                val g = groups[group]
                g != null && g["type"]?.toString() == "select" && members(g).contains(name)
            }
            if (allowed) selections[group] = name
            allowed
        }

    override fun getSS1(signature: String): String = deriveKey("ss1", signature)

    override fun getSS2(signature: String): String = deriveKey("ss2", signature)

    override fun getRegisterKey(signature: String): String = deriveKey("register-key", signature)

    override fun getRegisterKiv(signature: String): String = deriveKey("register-iv", signature)
}
