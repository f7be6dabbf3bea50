/*
 * Tests the paths around SplashActivity: refused consent, the retry dialog when no host answers, a
 * registered device versus a new one, update download and install, the protocol page, and Remote's
 * broadcast plumbing. Each test picks a splash branch by presetting MMKV keys such as
 * is_splash_first, router_host, first_host and is_register. It then builds the activity and uses
 * AppHost.settle to wait until a dialog or a started activity appears. AppHost.install().stop()
 * keeps AppHost's setup but leaves no backend answering requests.
 */
package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.cncat.vpn.common.constants.Intents
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogAutoDoMainChoose
import com.galdalio.clash.view.dialog.SplashDialog
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    /** Refusing the consent closes the splash screen and stores no consent. */
    @Test
    fun refusingConsentClosesSplash() {
        // Signed as installed, so the start's package check (Remote.checkUpdate) cannot finish the splash first.
        AppHost.install().stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing sets is_splash_first here, so the consent SplashDialog is the latest dialog as
        // soon as setup returns.
        val dialog = ShadowDialog.getLatestDialog() as SplashDialog
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
        // The default is false, so this fails only if the refusal stored true.
        assertFalse(MMKV.defaultMMKV().decodeBool("is_splash_first", false))
    }

    /** With no host list and every mirror unreachable, the retry dialog shows; cancel closes the app. */
    @Test
    fun unreachableHostsOfferRetry() {
        AppHost.install().stop()
        // Without router_host the splash must look for hosts, and with the backend stopped every
        // source fails.
        MMKV.defaultMMKV().removeValueForKey("router_host")
        // Marks consent as given, so the splash moves on to host lookup instead of the consent
        // dialog.
        MMKV.defaultMMKV().encode("is_splash_first", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.settle(30_000) { ShadowDialog.getLatestDialog() is DialogAutoDoMainChoose }
        val dialog = ShadowDialog.getLatestDialog() as DialogAutoDoMainChoose
        dialog.but_cancel.performClick()
        assertTrue(splash.isFinishing)
    }

    /** A registered device skips the register request and goes through checkLogin to MainActivity. */
    @Test
    fun registeredDeviceGoesStraightToCheckLogin() {
        val backend = AppHost.install()
        // Pre-registering this user on the backend lets checkLogin answer for the account stored
        // below.
        val user = BackendServer.User("device-1", "123456", "77", false).apply { phToken = "ph-1" }
        backend.users[user.account] = user
        MMKV.defaultMMKV().run {
            encode("is_register", true)
            encode("remember_username", user.account)
            encode("ph_token", user.phToken)
            encode("user_id", user.userId)
        }
        val main = AppHost.launch(MainActivity::class.java)
        // Stops the backend before its request log is read, so nothing more is added during the
        // assertions.
        backend.stop()
        assertTrue(main is MainActivity)
        assertTrue(backend.requests.contains("/api/user/checkLogin"))
        // A registered device must reach MainActivity without the register endpoint or the plain
        // login endpoint.
        assertTrue(backend.requests.none { it.startsWith("/api/user/register") || it == "/api/user/login" })
    }

    /**
     * An offered update, here without a description, shows the default text, downloads through the splash
     * dialog and starts the FileProvider install intent.
     */
    @Test
    fun newVersionDownloadsAndInstalls() {
        val backend = AppHost.install()
        // The payload is 4096 bytes counting 0 to 255 and wrapping (256.toByte() is 0); a null
        // illustrate makes the dialog fall back to the NewVersion string.
        backend.setNewVersion(999_999, ByteArray(4096) { it.toByte() }, illustrate = null)
        MMKV.defaultMMKV().encode("is_splash_first", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.settle(30_000) { ShadowDialog.getLatestDialog() is DialogAppVersion }
        val dialog = ShadowDialog.getLatestDialog() as DialogAppVersion
        assertEquals(splash.getString(R.string.NewVersion), dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<TextView>(R.id.tv_down).performClick()
        var install: Intent? = null
        AppHost.settle(30_000) {
            // nextStartedActivity removes each intent it returns, so intents that are not
            // ACTION_VIEW are dropped while the loop waits.
            install = shadowOf(splash).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // A download answered with an error page is an error, not a finished file.
        val saved = mutableListOf<String>()
        // A second dialog, built by hand, points at a path the backend answers with 404; its
        // listener records every path reported as complete.
        DialogAppVersion(splash, "", MMKV.defaultMMKV().decodeString("current_host") + "/missing.apk", false, object : DialogAppVersion.OnDownloadListener {
            override fun onDownloadStart() {}
            override fun onDownloadComplete(path: String) { saved += path }
            override fun onInstallClick() {}
        }).findViewById<TextView>(R.id.tv_down).performClick()
        // The expected toast is the SaveFileError string followed by the status text, here "HTTP
        // 404".
        val error = splash.getString(R.string.SaveFileError) + "HTTP 404"
        AppHost.settle(10_000) { ShadowToast.getTextOfLatestToast() == error }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        // On an error response, onDownloadComplete must never fire.
        assertTrue(saved.isEmpty())
        backend.stop()
        assertTrue(backend.requests.contains("/download/app-999999.apk"))
        val uri = install!!.data!!
        // The install intent hands over the file through a content URI from the FileProvider
        // authority, not a file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.jsq.jifeng.fileprovider", uri.authority)
        assertEquals("application/vnd.android.package-archive", install!!.type)

        // The update is not forced: "later" goes on to MainActivity.
        dialog.findViewById<TextView>(R.id.tv_cancel).performClick()
        // settle(0) runs the main-looper work already queued by the click without waiting any
        // longer.
        AppHost.settle(0)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    /** Once the host list resolves, a new device sees the captcha page; skip registers it and opens MainActivity. */
    @Test
    fun newDeviceSkipsCaptchaAndRegisters() {
        val backend = AppHost.install()
        MMKV.defaultMMKV().removeValueForKey("router_host")
        // Points first_host at the installed backend's host, so lookup has somewhere to go once
        // router_host is removed.
        MMKV.defaultMMKV().encode("first_host", MMKV.defaultMMKV().decodeString("current_host"))
        MMKV.defaultMMKV().encode("is_splash_first", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Reports a successful host lookup straight to the splash instead of waiting for it.
        onHostResolvedAction(true, splash)
        val web = splash.findViewById<View>(R.id.webView)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("file:///android_asset/captcha.html", shadowOf(web as WebView).lastLoadedUrl)
        // The skip button shows only after a delay, so the main looper clock is moved on four
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val skip = splash.findViewById<View>(R.id.but_skip)
        assertEquals(View.VISIBLE, skip.visibility)
        // Showing the captcha page alone must not register the device; registration waits for
        // skip.
        assertTrue(backend.requests.none { it.startsWith("/api/user/register") })
        skip.performClick()
        var next: Intent? = null
        AppHost.settle(30_000) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        backend.stop()
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(backend.requests.any { it.startsWith("/api/user/register") })
    }

    /** The privacy extra loads the privacy page. */
    @Test
    fun protocolLoadsPrivacyPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProtocolActivity::class.java)
            .putExtra("agreement", "privacy_agreement")
        val protocol = Robolectric.buildActivity(ProtocolActivity::class.java, intent).setup().get()
        val url = shadowOf(protocol.webView).lastLoadedUrl
        // The URL is passed as the assertion message, so a failure prints what was actually
        // loaded.
        assertTrue(url, url.startsWith("https://pub-files.example/html/zuolian/privacy.html?app_name="))
        assertEquals(protocol.getString(R.string.PrivacyPolicy), protocol.title.text)
        protocol.backIv.performClick()
        assertTrue(protocol.isFinishing)
    }

    /**
     * An unsigned package makes Remote's update check finish the created activities; the service's
     * started broadcast becomes BaseActivity's ClashStart event; a recreated service opens AppCrashedActivity.
     */
    @Test
    fun servicePlumbing() {
        val app = RuntimeEnvironment.getApplication()
        val doomed = Robolectric.buildActivity(ProtocolActivity::class.java).setup().get()
        // No AppHost.install ran in this test, so Remote's package check fails and finishes the
        // activities already created.
        Remote.launch()
        AppHost.settle(10_000) { doomed.isFinishing }
        assertTrue(doomed.isFinishing)

        // Remote is a JVM-wide object: its receivers were registered on the first test's application.
        listOf(Remote.broadcasts, Remote.service).forEach {
            // Reflection reads each object's private receiver field, so the test can register it
            // again on this test's application.
            val receiver = it.javaClass.getDeclaredField("receiver").apply { isAccessible = true }.get(it)
            val filter = IntentFilter(Intents.ACTION_CLASH_STARTED).apply { addAction(Intents.ACTION_SERVICE_RECREATED) }
            // A receiver that is not exported still gets these broadcasts because each one is
            // limited to the app's own package.
            app.registerReceiver(receiver as BroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        }
        val screen = Robolectric.buildActivity(ProtocolActivity::class.java).setup().get()
        app.sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(app.packageName))
        AppHost.settle(500)
        // tryReceive is called until the channel is empty, so every queued event is collected
        // without suspending.
        val events = generateSequence { screen.events.tryReceive().getOrNull() }.toList()
        assertTrue(events.toString(), events.contains(BaseActivity.Event.ClashStart))

        app.sendBroadcast(Intent(Intents.ACTION_SERVICE_RECREATED).setPackage(app.packageName))
        AppHost.settle(500)
        val crashed = shadowOf(app).nextStartedActivity
        assertEquals(AppCrashedActivity::class.java.name, crashed.component!!.className)
        val crashScreen = Robolectric.buildActivity(AppCrashedActivity::class.java, crashed).setup().get()
        // Waits until the crash screen has taken every queued event out of its channel.
        AppHost.settle(5_000) { crashScreen.events.isEmpty }
        assertTrue(crashScreen.events.isEmpty)
    }
}
