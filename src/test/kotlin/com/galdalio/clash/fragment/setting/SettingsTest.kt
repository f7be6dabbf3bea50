/*
 * Robolectric tests of the Settings page inside MainActivity, run against the BackendServer that
 * AppHost.install returns. Each test gets the page from settings(), which starts MainActivity,
 * lets it settle and empties the queue of started activities. Rows are then clicked through
 * item(), which lays out the RecyclerView and clicks row type - 1. Preferences are read and seeded
 * through the default MMKV instance, so keys such as remember_username and vpn_valid_period tie
 * the helpers to the app's own state. Waits go through AppHost.settle, mostly with a stop
 * condition, and every test ends by stopping the backend.
 */
package com.galdalio.clash.fragment.setting

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.JiFeiCenterActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.act.ProtocolActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UserLogoutActivity
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.webview.CustomerServiceWebView
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by settings() when it launches, or directly in headerFollowsAccountKind; each test stops
     * it at its end.
     */
    private lateinit var backend: BackendServer
    /**
     * Reassigned in languageSwitch after every restart, so helpers such as str() always use the
     * newest activity.
     */
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()
    /**
     * Re-read from MMKV on every access, and the !! throws once no username is stored.
     */
    private val account get() = mmkv.decodeString("remember_username")!!
    /**
     * Matches the date shape two digits / two digits / four digits, a space, then hh:mm; the tests
     * use it to tell the English end-time format from the others.
     */
    private val english = Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")

    /** Signs up through the launcher (or builds MainActivity on the stored session); returns the Settings page. */
    private fun settings(launch: Boolean = true): View {
        // Only a launching call installs a new backend; with launch = false the caller must
        // already have installed one.
        if (launch) backend = AppHost.install()
        main = if (launch) AppHost.launch(MainActivity::class.java) as MainActivity
        else Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives startup work 2000 ms to finish before the fragment views are read.
        AppHost.settle(2000)
        // nextStartedActivity removes an intent from the queue on each call, so this loop empties
        // it and later checks see only the activities started by their own clicks.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return page<SettingFragment>(main)
    }

    /**
     * first throws if no fragment of type F is attached, and requireView throws if its view is not
     * created yet.
     */
    private inline fun <reified F> page(m: MainActivity) = m.supportFragmentManager.fragments.first { it is F }.requireView()
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = main.getString(id)

    /**
     * Returns the latest toast text rather than a Boolean, so a wait that times out still reaches
     * the caller's assertEquals and fails showing the text that actually appeared.
     */
    private fun toast(millis: Long, done: (String) -> Boolean): String {
        AppHost.settle(millis) { ShadowToast.getTextOfLatestToast()?.let(done) == true }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun expiry(click: () -> Unit) {
        // Gives the account 86_400_000 ms (24 hours) of time on the backend before the click makes
        // the app check again.
        backend.grantTime(account, 86_400_000L)
        click()
        // Done once the stored vpn_valid_period lies in the future, that is, once the app has
        // taken in the granted time.
        AppHost.settle(10_000) { mmkv.decodeLong("vpn_valid_period") > System.currentTimeMillis() }
    }

    /** Clicks Settings item [type] and returns the activity it started, if any. */
    private fun item(root: View, type: Int): Intent? {
        val rv = root.findViewById<RecyclerView>(R.id.rvSetting)
        // Without measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. The 9000-pixel height is meant to bind
        // every row up to item 12.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 9000)
        // Item types are 1-based while adapter positions are 0-based, so item 12 clicks position
        // 11.
        rv.findViewHolderForAdapterPosition(type - 1)!!.itemView.findViewById<View>(R.id.shadowItem).performClick()
        AppHost.settle(200)
        return shadowOf(app).nextStartedActivity
    }

    /** Account label, copy, bind button, expiry re-check, version, billing center. */
    @Test
    fun settingsHeader() {
        val root = settings()
        assertEquals(str(R.string.TemporaryUser) + account, text(root, R.id.tvUserAccount))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.shadowBinding).visibility)
        root.findViewById<View>(R.id.tvUserAccount).performClick()
        // The clipboard gets the bare account name, without the TemporaryUser prefix shown in the
        // label.
        assertEquals(account, main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A newly signed-up account has no time yet, so the label shows AccountExpired until
        // expiry() grants some.
        assertEquals(str(R.string.AccountExpired), text(root, R.id.tvEndTime))
        expiry { root.findViewById<View>(R.id.tvEndTime).performClick() }
        assertTrue(text(root, R.id.tvEndTime).matches(english))
        assertEquals(str(R.string.edition) + "1.0.4.8.release.1011", text(root, R.id.tvVersion))
        root.findViewById<View>(R.id.aiGoCenter).performClick()
        assertEquals(JiFeiCenterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        backend.stop()
    }

    /** VIP label for a paid account; no bind button for an e-mail or phone account. */
    @Test
    fun headerFollowsAccountKind() {
        backend = AppHost.install()
        // A valid period one hour ahead makes the stored session count as paid without a grant
        // from the backend.
        mmkv.encode("vpn_valid_period", System.currentTimeMillis() + 3_600_000L)
        for (name in listOf("user@example.com", "13800138000")) {
            mmkv.encode("remember_username", name)
            // launch = false builds MainActivity on the stored session instead of signing up, so
            // the label shows the name just encoded.
            val root = settings(launch = false)
            assertEquals(str(R.string.VIPMember) + name, text(root, R.id.tvUserAccount))
            assertEquals(View.GONE, root.findViewById<View>(R.id.shadowBinding).visibility)
        }
        backend.stop()
    }

    /** Settings items 1-10 on a paid account; mirrors and the OSS endpoint end on their failure paths here. */
    @Test
    fun settingsItems() {
        val root = settings()
        expiry { main.goCheckLogin() }
        item(root, 1)
        // Row 1 answers with a DialogNotice and starts no activity.
        assertTrue(ShadowDialog.getLatestDialog() is DialogNotice)
        val cs = item(root, 2)!!
        assertEquals(CustomerServiceWebView::class.java.name, cs.component!!.className)
        // The web view is built from the captured intent, since Robolectric only records activity
        // starts and does not run them.
        Robolectric.buildActivity(CustomerServiceWebView::class.java, cs).setup()
        assertEquals(str(R.string.service_failed), toast(30_000) { it == str(R.string.service_failed) })
        item(root, 3)
        // The predicate only ends the wait. The equality check compares against SingInGive with %d
        // replaced by 30, so any other grant amount fails here.
        assertEquals(str(R.string.SingInGive).replace("%d", "30"), toast(10_000) { it.endsWith("30 minutes added") })
        val events = Robolectric.buildActivity(ActivityActivity::class.java, item(root, 4)).setup().get()
        assertEquals(str(R.string.ActivityContent), text(events.window.decorView, R.id.tv_act_info))
        // Rows 5 and 6 open the same ProtocolActivity and differ only in the "agreement" extra.
        for ((type, extra) in listOf(5 to "privacy_agreement", 6 to "user_agreement")) {
            val intent = item(root, type)!!
            assertEquals(ProtocolActivity::class.java.name, intent.component!!.className)
            assertEquals(extra, intent.getStringExtra("agreement"))
        }
        item(root, 7)
        assertEquals(str(R.string.splashErrorTips), toast(30_000) { it == str(R.string.splashErrorTips) })
        mmkv.encode("node_select_name_key", "香港 01")
        // With the client not running and no subscription URL, repair takes the branch that clears
        // the saved node name; initializationRepair covers the branch with a subscription.
        HomeFragment.clashRunning = false
        MainActivity.subUrl = null
        item(root, 8)
        assertNull(mmkv.decodeString("node_select_name_key"))
        // Calls the installed default handler directly, without crashing the test thread, to check
        // that it writes a CrashLog file naming the exception. The !! fails if no handler is
        // installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        assertTrue(main.getExternalFilesDir("CrashLog")!!.listFiles()!!.any { it.readText().contains("IllegalStateException: crash") })
        // Upload (row 9) needs the storage permission and an external directory to be present
        // before the click.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir("external")
        item(root, 9)
        toast(60_000) { it.startsWith(str(R.string.LogUploadedFiler)) }
        // Checked again because toast()'s result is ignored here, and a wait that timed out would
        // otherwise go unnoticed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.LogUploadedFiler)))
        assertTrue(backend.requests.contains("/api/log/uploadParameters"))
        assertEquals(LoginActivity::class.java.name, item(root, 10)!!.component!!.className)
        // The elvis operator makes this pass only when both ph_token and token are gone after
        // logging out.
        assertNull(mmkv.decodeString("ph_token") ?: mmkv.decodeString("token"))
        backend.stop()
    }

    /** Item 8 (repair) with a subscription: the repair resubscribes; a page destroyed mid-repair ends it without a crash. */
    @Test
    fun initializationRepair() {
        val root = settings()
        expiry { main.goCheckLogin() }
        // Captured after goCheckLogin has set it, so that the repair below must leave a profile
        // with this same source active.
        val url = MainActivity.subUrl!!
        item(root, 8)
        assertEquals(str(R.string.RepairCompletedInit), toast(15_000) { it == str(R.string.RepairCompletedInit) })
        assertEquals(url, runBlocking { main.profileBinder!!.queryActive() }!!.source)

        item(root, 8)
        // Removes the Settings fragment while the second repair is still running, which checks
        // that it ends without an uncaught exception.
        main.supportFragmentManager.run { beginTransaction().remove(fragments.first { it is SettingFragment }).commitNow() }
        AppHost.settle(10_000)
        // An empty CrashLog directory shows that the default handler never received a crash.
        assertNull(main.getExternalFilesDir("CrashLog")!!.listFiles()!!.firstOrNull())
        backend.stop()
    }

    /** An expired account is refused sign-in and repair; deletion needs the right password. */
    @Test
    fun expiredAccountAndDeleteAccount() {
        val root = settings()
        // No expiry() call is made in this test, so the account stays expired and sign-in (row 3)
        // is refused with CheckFailed plus the server's message.
        item(root, 3)
        val refused = str(R.string.CheckFailed) + "会员已过期，请先充值"
        assertEquals(refused, toast(10_000) { it == refused })
        mmkv.encode("node_select_name_key", "香港 01")
        item(root, 8)
        // Read with no further wait, because refusing an expired repair shows its toast straight
        // away and must leave the saved node untouched.
        assertEquals(str(R.string.AccountExpired), ShadowToast.getTextOfLatestToast())
        assertEquals("香港 01", mmkv.decodeString("node_select_name_key"))
        val logout = Robolectric.buildActivity(UserLogoutActivity::class.java, item(root, 11)).setup().get()
        logout.passwordInput.setText("wrong")
        logout.deleteLinkView.performClick()
        assertEquals("密码校验失败,不允许注销", ShadowToast.getTextOfLatestToast())
        // Saved before deletion because account reads MMKV again on every access.
        val user = account
        logout.passwordInput.setText(mmkv.decodeString("remember_password"))
        logout.deleteLinkView.performClick()
        AppHost.settle(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertFalse(backend.users.containsKey(user))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        backend.stop()
    }

    /** Item 12's sheet switches to English, restarts from SplashActivity; Home and Settings show the English date. */
    @Test
    fun languageSwitch() {
        val root = settings()
        // Seeded before the check below so that the end time starts out in a non-English format.
        mmkv.encode("languageInfo", "Chinese-CN")
        expiry { main.goCheckLogin() }
        assertFalse(text(root, R.id.tvEndTime).matches(english))
        // Sheet rows: 0 简体中文, 1 繁體中文, 2 English; layout and resource texts follow the choice.
        for ((position, locale) in listOf(2 to Locale.ENGLISH, 1 to Locale("zh", "HK"), 0 to Locale.CHINA)) {
            // The page is looked up again on each pass, because every restart replaces
            // MainActivity and the old root belongs to the old activity.
            item(page<SettingFragment>(main), 12)
            val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.RvLanguage)
            rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.clBox).performClick()
            val restart = shadowOf(app).nextStartedActivity
            assertEquals(SplashActivity::class.java.name, restart.component!!.className)
            assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            // Robolectric only records the restart, so the test launches MainActivity itself to
            // see the new language.
            main = AppHost.launch(MainActivity::class.java) as MainActivity
            AppHost.settle(3000)
            // Resources built for the expected locale supply the texts that the relaunched screens
            // must show.
            val res = app.createConfigurationContext(Configuration().apply { setLocale(locale) })
            assertEquals(res.getString(R.string.setting), text(main.window.decorView, R.id.navigation_setting))
            // The accelerate label is read as the second child of the parent of
            // acceleratedStartup, so a change to that layout breaks this lookup.
            val button = page<HomeFragment>(main).findViewById<View>(R.id.acceleratedStartup).parent as ViewGroup
            assertEquals(res.getString(R.string.accelerate), (button.getChildAt(1) as TextView).text.toString())
            if (position == 2) {
                assertEquals("English", mmkv.decodeString("languageInfo"))
                assertTrue(text(page<HomeFragment>(main), R.id.tvRechargeEndTime).matches(english))
                assertTrue(text(page<SettingFragment>(main), R.id.tvEndTime).matches(english))
            }
        }
        // After the final pass, back on row 0, the tab label must equal this literal text.
        assertEquals("设置", text(main.window.decorView, R.id.navigation_setting))
        backend.stop()
    }
}
