/*
 * Tests two home-screen rules without launching the app. The first is where isAccountExpired puts
 * the boundary; the second is how getNodeOther reads the subscription-userinfo header and the YAML
 * proxy list. The second test serves fixed header and body pairs, chosen by request path, from a
 * JDK HttpServer on a free local port.
 */
package com.galdalio.clash.fragment.home

import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.vm.MainAtyVM
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /** isAccountExpired: an expiry equal to now is still valid, one ms before is expired, none is expired. */
    @Test
    @Config(instrumentedPackages = ["com.galdalio.clash.fragment.home"])
    fun accountExpiryBoundary() {
        val mmkv = MMKV.defaultMMKV()
        val home = HomeFragment()
        val now = ShadowSystem.currentTimeMillis()
        // An expiry exactly equal to now still counts as valid; one millisecond earlier counts as
        // expired.
        mmkv.encode("vpn_valid_period", now)
        assertFalse(home.isAccountExpired())
        mmkv.encode("vpn_valid_period", now - 1)
        assertTrue(home.isAccountExpired())
        mmkv.removeValueForKey("vpn_valid_period")
        assertTrue(home.isAccountExpired())
    }

    /** getNodeOther: header pairs and YAML proxies; a bad pair or a fraction is err, no header is faild, no proxies no callback. */
    @Test
    fun nodeOtherHeaderAndYaml() {
        // Proxy B has no server, yet /ok expects it in the result next to A.
        val yaml = "proxies:\n  - {name: A, type: ss, server: 127.0.0.1, port: 1}\n  - {name: B, type: ss, port: 2}\n"
        val cases = mapOf(
            "/ok" to ("upload=0; download=12; total=100; expire=1.5" to yaml),
            "/noeq" to ("upload; total=100" to yaml),
            "/fraction" to ("upload=1.5; total=100" to yaml),
            "/noproxies" to ("upload=0; total=100" to "mode: rule\n"),
            "/noheader" to (null to yaml),
        )
        // Port 0 lets the system choose a free port, which fetch reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (header, body) = cases.getValue(ex.requestURI.path)
            header?.let { ex.responseHeaders.add("subscription-userinfo", it) }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        val vm = MainAtyVM()
        // Returns whatever the callback wrote by the time getNodeOther returns, or null if no
        // callback ran; the /noproxies assertion depends on this null.
        fun fetch(path: String): List<String>? {
            var out: List<String>? = null
            vm.getNodeOther("http://127.0.0.1:${server.address.port}$path", object : AsyncCallBackListener {
                @Suppress("UNCHECKED_CAST")
                override fun suc(o: Any?) { out = (o as List<ClashNodebBean>).map { it.name } }
                override fun faild(response: Response) { out = listOf("faild") }
                override fun err(msg: String, e: Exception?) { out = listOf("err") }
            })
            return out
        }
        try {
            assertEquals(listOf("A", "B"), fetch("/ok"))
            assertEquals(listOf("err"), fetch("/noeq"))
            assertEquals(listOf("err"), fetch("/fraction"))
            assertNull(fetch("/noproxies"))
            assertEquals(listOf("faild"), fetch("/noheader"))
        } finally {
            // Runs even when an assertion fails; 0 stops the server without waiting for open
            // exchanges.
            server.stop(0)
        }
    }
}
