/*
 * Runs a first launch against AppHost's backend and checks the MMKV values that sign-up leaves
 * behind. It then feeds SplashActivity a register reply without data and checks that the login
 * stores the backend's vpnToken.
 */
package com.galdalio.clash.act

import com.galdalio.clash.AppHost
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /** Consent, auto sign-up by encrypted body, login, check login, version check, MainActivity. */
    @Test
    fun firstLaunchSignsUpAndReachesMain() {
        val backend = AppHost.install()
        val main = AppHost.launch(MainActivity::class.java)
        val mmkv = MMKV.defaultMMKV()
        assertTrue(main is MainActivity)
        assertTrue(mmkv.decodeBool("is_splash_first"))
        // The token must be present and non-empty after the automatic sign-up and login.
        assertFalse(mmkv.decodeString("token").isNullOrEmpty())
        val user = mmkv.decodeString("remember_username")!!
        assertEquals(backend.users[user]!!.userId, mmkv.decodeString("user_id"))

        // A register answer without data logs in under the stored device name.
        mmkv.removeValueForKey("token")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A reply with code "200" and no data takes the branch that logs in with the stored device
        // name.
        splash.httpSuccess(HttpStatus.Success(HttpReqType.REGISTER, RegisterRsp("200", "ok")))
        AppHost.settle(15_000) { mmkv.decodeString("token") != null }
        assertEquals(backend.users[user]!!.vpnToken, mmkv.decodeString("token"))
        backend.stop()
    }
}
