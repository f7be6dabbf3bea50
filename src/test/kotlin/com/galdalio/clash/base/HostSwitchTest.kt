/*
 * Tests host failover and the encryption helper. walkHosts writes three hosts and a current host
 * to MMKV and clears the set of tried hosts. It then calls a switch function until it reports
 * false, checking that every call moves the host and that every host ends up in the tried set. The
 * other tests check that runHostFallbacks stops at the first success, and that AESUtil round-trips
 * text under keys that ClashManager derives from a fixed signature.
 */
package com.galdalio.clash.base

import com.cncat.vpn.service.ClashManager
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.SplashHelper
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostSwitchTest {
    private val hosts = setOf("http://a.test/", "http://b.test/", "http://c.test/")

    /**
     * Each switch moves to a host other than the current one; once every host was tried (the set's order
     * decides whether the first current host comes back once) the switch reports false and keeps the host.
     */
    private fun walkHosts(switch: () -> Boolean) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("router_host", hosts)
        mmkv.encode("current_host", "http://a.test/")
        mmkv.removeValueForKey("MMKV_KEY_Switch_Finsh_Set")
        val visited = mutableListOf("http://a.test/")
        // The size bound allows at most three switches: a→b→c→a gives four entries and ends the
        // loop even if switch kept returning true.
        while (visited.size <= hosts.size && switch()) {
            val next = mmkv.decodeString("current_host")!!
            assertNotEquals(visited.last(), next)
            visited += next
        }
        assertEquals(hosts, visited.toSet())
        // Once all hosts are in the tried set, one more switch must refuse.
        assertFalse(switch())
        assertEquals(visited.last(), mmkv.decodeString("current_host"))
        // The tried set is stored under this key and must end up holding every configured host.
        assertEquals(hosts, mmkv.decodeStringSet("MMKV_KEY_Switch_Finsh_Set"))
    }

    @Test
    fun hostSwitchTriesEachHostOnce() {
        walkHosts(Robolectric.buildActivity(BaseActivity::class.java).get()::switchServer)
        walkHosts(Robolectric.buildActivity(ChangeNodeActivity::class.java).get()::switchToNextHost)
        // With an empty host list there is nothing to switch to, so switchServer reports false at
        // once.
        MMKV.defaultMMKV().encode("router_host", emptySet<String>())
        assertFalse(Robolectric.buildActivity(BaseActivity::class.java).get().switchServer())
    }

    @Test
    fun hostFallbacksFallThrough() {
        val helper = SplashHelper(PublicViewMode())
        val calls = mutableListOf<String>()
        val results = mutableListOf<Boolean>()
        // Each fallback gets a callback; the last lambda receives the combined result exactly
        // once.
        helper.runHostFallbacks(
            { calls += "1"; it.err() }, { calls += "2"; it.suc() }, { calls += "3"; it.suc() }, { calls += "4"; it.suc() },
        ) { results += it }
        // The first fallback fails, so the second runs; its success ends the chain, so fallbacks 3
        // and 4 never run.
        assertEquals(listOf("1", "2"), calls)
        assertEquals(listOf(true), results)

        calls.clear(); results.clear()
        helper.runHostFallbacks(
            { calls += "1"; it.err() }, { calls += "2"; it.err() }, { calls += "3"; it.err() }, { calls += "4"; it.err() },
        ) { results += it }
        assertEquals(listOf("1", "2", "3", "4"), calls)
        // When every fallback fails, all four run and a single false is reported.
        assertEquals(listOf(false), results)
    }

    @Test
    fun aesRoundTripWithDerivedKeys() {
        val keys = ClashManager(RuntimeEnvironment.getApplication())
        val sig = "0123456789abcdef"
        // encrypt and decrypt read the static KEY2 and IV2, so both are set first from the fixed
        // signature.
        MainApplication.KEY2 = keys.getSS1(sig)
        MainApplication.IV2 = keys.getSS2(sig)
        val hex = AESUtil.byteArrayToHexStr(AESUtil.encrypt("user 13800000000"))
        assertEquals("user 13800000000", AESUtil.decrypt(hex))
        // null goes in and decrypts back to the empty string, not to null.
        assertEquals("", AESUtil.decrypt(AESUtil.byteArrayToHexStr(AESUtil.encrypt(null))))
        // Input that is not hex makes decrypt return null instead of throwing.
        assertNull(AESUtil.decrypt("not hex"))

        val body = AESUtil.byteArrayToHexStr(AESUtil.RegisterEncrypt("{\"pkg\":\"x\"}", keys.getRegisterKey(sig), keys.getRegisterKiv(sig)))
        // A body encrypted with the register key and IV does not decrypt under the other key pair.
        assertNull(AESUtil.decrypt(body))
        MainApplication.KEY2 = keys.getRegisterKey(sig)
        MainApplication.IV2 = keys.getRegisterKiv(sig)
        assertEquals("{\"pkg\":\"x\"}", AESUtil.decrypt(body))
        // The same plaintext gives different hex once the static key and IV are swapped.
        assertNotEquals(hex, AESUtil.byteArrayToHexStr(AESUtil.encrypt("user 13800000000")))
    }
}
