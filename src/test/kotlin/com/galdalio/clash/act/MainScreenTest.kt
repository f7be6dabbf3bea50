/*
 * Robolectric tests drive MainActivity against the backend that AppHost installs, checking the
 * profile subscription, page switching, the accelerate button's VPN service cycle, expiry text and
 * the screenshot flag. Most tests start with main(), which stores the backend in `backend` so that
 * stop() can shut it down after the test. main() also resets HomeFragment's static flags before
 * launch, and stop() resets them again, so one test's connection state does not carry into the
 * next. The app and the tests share state through the default MMKV store. Tests read keys the app
 * wrote, such as remember_username, vpn_valid_period and PROFILE_SUB_URL. grantDay adds time on
 * the backend, then makes the app fetch it again.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.net.VpnService
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.service.TunService
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.setting.SettingFragment
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import standin.backend.BackendServer
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Assigned by main() or directly by a test; stop() reads it after every test, so a test that
     * never assigns it fails in teardown with UninitializedPropertyAccessException.
     */
    private lateinit var backend: BackendServer
    /**
     * A getter, so the default MMKV instance is looked up again on every use instead of being held
     * in a field.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @After
    fun stop() {
        HomeFragment.clashRunning = false
        backend.stop()
    }

    private fun main(): MainActivity {
        backend = AppHost.install()
        HomeFragment.clashRunning = false
        HomeFragment.isGlo = false
        val main = AppHost.launch(MainActivity::class.java) as MainActivity
        // queryActive is a suspend call, so it runs under runBlocking inside the settle condition;
        // launch counts as done only once a profile is active.
        AppHost.settle(20_000) { runBlocking { main.profileBinder!!.queryActive() } != null }
        return main
    }

    private fun grantDay(main: MainActivity) {
        // Adds 86 400 000 ms (one day) to the stored account on the backend; the app learns of it
        // only through goCheckLogin, and the wait ends once the stored expiry lies in the future.
        backend.grantTime(mmkv.decodeString("remember_username")!!, 86_400_000)
        main.goCheckLogin()
        AppHost.settle(10_000) { mmkv.decodeLong("vpn_valid_period") > System.currentTimeMillis() }
    }

    /**
     * settle alone may end on timeout with the condition still false; the assertion afterwards
     * turns that timeout into a test failure.
     */
    private fun await(cond: () -> Boolean) = AppHost.settle(30_000, cond).also { assertTrue(cond()) }

    /**
     * first() throws NoSuchElementException if the fragment is not attached to the activity yet.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun settings(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().first()

    /** Subscription URL fetched, stored and subscribed as the active profile; bottom bar switches pages. */
    @Test
    fun mainScreenSubscribesAndSwitchesPages() {
        val main = main()
        assertTrue(backend.requests.contains("/api/node/airNodes"))
        val url = mmkv.decodeString("PROFILE_SUB_URL")!!
        assertTrue(url.contains("/sub/"))
        // The stored URL, the static subUrl and the active profile's source must all be the same
        // string.
        assertEquals(url, MainActivity.subUrl)
        assertEquals(url, runBlocking { main.profileBinder!!.queryActive() }!!.source)
        val pager = main.findViewById<ViewPager2>(R.id.fragmentContainer)
        main.findViewById<View>(R.id.navigation_setting).performClick()
        // The bottom bar maps settings to pager index 1 and home to index 0.
        assertEquals(1, pager.currentItem)
        assertTrue(main.findViewById<View>(R.id.navigation_setting).isSelected)
        main.findViewById<View>(R.id.navigation_home).performClick()
        assertEquals(0, pager.currentItem)
    }

    /** Expired account gets the recharge dialog; granted one asks VPN permission, starts, reports and stops the service. */
    @Test
    fun accelerateStartsAndStopsService() {
        val app = RuntimeEnvironment.getApplication()
        val main = main()
        val button = home(main).view!!.findViewById<View>(R.id.acceleratedStartup)
        button.performClick()
        val expired = ShadowDialog.getLatestDialog()
        assertNotNull(expired.findViewById<View>(R.id.tv_pay_finish))
        expired.dismiss()
        // An expired account only gets the recharge dialog: no service may start.
        assertNull(shadowOf(app).peekNextStartedService())

        grantDay(main)
        val account = mmkv.decodeString("remember_username")!!
        // nextStartedActivityForResult removes one entry per call, so this loop empties the queue;
        // the next entry can then only be the VPN permission request.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit
        button.performClick()
        await { shadowOf(main).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(main).nextStartedActivityForResult.intent
        // filterEquals compares action, data, type, class and categories, so the request must
        // match the consent intent that prepare returns.
        assertTrue(VpnService.prepare(main)!!.filterEquals(permission))
        assertNull(shadowOf(app).peekNextStartedService())
        // With a null prepare result, later prepare calls report consent as already given, before
        // the OK result reaches the activity.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null)
        await { shadowOf(app).peekNextStartedService() != null }
        val loading = home(main).rxDialogShapeLoading
        fun prompt() = loading.findViewById<TextView>(R.id.promptTV).text.toString()
        assertTrue(loading.isShowing)
        assertEquals(main.getString(R.string.ConnectingInProgress), prompt())
        val service = shadowOf(app).nextStartedService
        assertEquals(TunService::class.java.name, service.component!!.className)
        // Robolectric does not run a service from a started intent, so the test builds TunService
        // with that intent and delivers start id 1 itself.
        Robolectric.buildService(TunService::class.java, service).create().startCommand(0, 1)
        // The stop report needs the id that the startup answer hands back to Home.
        await { HomeFragment.clashRunning && backend.reports.any { it.startsWith("startup:$account:") } && home(main).connectId != -1 }
        assertTrue(button.isSelected)
        assertFalse(loading.isShowing)

        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_sure).performClick()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intents.ACTION_CLASH_REQUEST_STOP })
        // The id is the text after the last colon of the startup report, for example
        // "startup:acct:42" gives "42".
        val id = backend.reports.first { it.startsWith("startup:") }.substringAfterLast(':')
        await { !HomeFragment.clashRunning && backend.reports.contains("stop:$id") }
        assertFalse(button.isSelected)
        // The prompt text changes to Disconnecting even though the loading dialog is hidden again
        // once the stop is done.
        assertEquals(main.getString(R.string.Disconnecting), prompt())
        assertFalse(loading.isShowing)
    }

    /** Expiry on Home and Settings, expired text, then English or Chinese format by languageInfo. */
    @Test
    fun expiryShownOnHomeAndSettings() {
        val main = main()
        val homeText = home(main).view!!.findViewById<TextView>(R.id.tvRechargeEndTime)
        val setText = settings(main).view!!.findViewById<TextView>(R.id.tvEndTime)
        val expiredText = main.getString(R.string.AccountExpired)
        // Before any time is granted, both pages show the expired text.
        assertEquals(expiredText, homeText.text.toString())
        assertEquals(expiredText, setText.text.toString())

        grantDay(main)
        val end = mmkv.decodeLong("vpn_valid_period")
        // The expected text is built from the same stored expiry with the same pattern, so the
        // check works at any time of day.
        val english = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(end)
        await { homeText.text.toString() == english && setText.text.toString() == english }

        // Changing languageInfo has no effect until goCheckLogin refreshes the account, after
        // which both views format the date again.
        mmkv.encode("languageInfo", "Chinese-CN")
        main.goCheckLogin()
        // No locale is passed, so the default locale is used; the pattern puts literal year, month
        // and day characters between the numbers.
        val chinese = SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(end)
        await { homeText.text.toString() == chinese && setText.text.toString() == chinese }
    }

    /** The backend's screenshotFlag clears FLAG_SECURE and is stored; a missing flag sets it and stores false. */
    @Test
    fun selectNodeInfoSetsScreenshotFlag() {
        // Unlike main(), this installs the backend directly, so screenshotFlag is set before the
        // activity's first query.
        backend = AppHost.install()
        backend.screenshotFlag = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Kotlin binds the infix `and` tighter than `!=`, so this tests the FLAG_SECURE bit of the
        // window flags.
        fun secure() = main.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        await { !secure() }
        assertTrue(mmkv.decodeBool("screenshotFlag"))

        backend.screenshotFlag = null
        // Asks for the node info again, this time from a backend that leaves the flag out.
        home(main).mainAtyVM.getSelectNodeInfo()
        await { secure() }
        // The default of true means a missing key would fail here; only a stored false passes.
        assertFalse(mmkv.decodeBool("screenshotFlag", true))
    }
}
