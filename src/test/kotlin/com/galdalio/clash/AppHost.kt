/*
 * Drives the whole app inside Robolectric against a local BackendServer, and the other tests reuse
 * its companion. install must run first: it gives the package a signing certificate, builds the
 * server from the package's SHA256 signing info, and stores the server URL as current_host and
 * router_host. launch then starts SplashActivity and loops: it settles the main looper, agrees to
 * any showing dialog and builds whatever activity the app starts next. The loop ends when an
 * instance of the wanted class appears or time runs out. texts and click walk the view tree to
 * read visible text and press it.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendServer

/**
 * The start: does the host's part for the app and no more. It signs the installed package as an
 * installed app is, starts the backend stand-in on loopback as the stored current_host, launches the
 * launcher activity, takes the consent dialog, follows the screens the app opens and prints each one.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    companion object {
        const val PACKAGE = "com.jsq.jifeng"

        /** Signs the package, starts the backend stand-in and points current_host (and its host set) at it. */
        fun install(): BackendServer {
            val app = RuntimeEnvironment.getApplication()
            // The certificate bytes are arbitrary. signatures and signingInfo are both given the
            // same certificate, so the old and the new signature fields report the same one.
            val cert = Signature("certificate of $PACKAGE".toByteArray())
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(PACKAGE)
            info.signatures = arrayOf(cert)
            info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(cert)) }
            // The server is built from the first SHA256 entry AESUtil returns for the package, so
            // the signature must be set before this line. The double !! fails the test when
            // nothing is found.
            val backend = BackendServer(AESUtil.getSingInfo(app, PACKAGE, "SHA256")!![0]!!)
            val url = backend.start()
            MMKV.defaultMMKV().encode("current_host", url)
            // router_host gets a one-element set holding the same URL.
            MMKV.defaultMMKV().encode("router_host", setOf(url))
            return backend
        }

        /** Runs the main looper for up to [millis] while background work finishes, or until [done]. */
        fun settle(millis: Long, done: () -> Boolean = { false }) {
            // Each round idles the main looper and then sleeps 50 ms, so settle(200) runs about
            // four rounds. Time is checked before done.
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end && !done()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // This final idle always runs, even when done was true at once, so posted main-thread
            // work is drained before returning.
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun texts(view: View): List<String> = when {
            // A hidden or gone view is skipped along with its whole subtree, and blank texts are
            // dropped.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun click(view: View, text: String): Boolean = when {
            // Depth-first, any stops at the first child that returns true. The result is
            // performClick's return, so a match without a click listener still reports false.
            view is TextView && view.text.toString() == text -> view.performClick()
            view is ViewGroup -> (0 until view.childCount).any { click(view.getChildAt(it), text) }
            else -> false
        }

        /** Launches the app from its launcher and follows the screens it opens until [until] is reached. */
        fun launch(until: Class<out Activity>, millis: Long = 60_000, print: Boolean = false): Activity {
            val app = RuntimeEnvironment.getApplication()
            // setup drives the activity through create, start, postCreate, resume and visible.
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            if (print) println("screen: ${activity.javaClass.simpleName} ${texts(activity.window.decorView)}")
            val end = System.currentTimeMillis() + millis
            while (!until.isInstance(activity) && System.currentTimeMillis() < end) {
                settle(200)
                // A consent dialog that is showing is answered by pressing the view whose text
                // equals the agree string.
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { click(it.window!!.decorView, app.getString(R.string.agree)) }
                // The loop restarts when nothing new was started, or (below) when the intent names
                // no component, so implicit intents are ignored.
                val next = shadowOf(app).nextStartedActivity ?: continue
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component?.className ?: continue) as Class<Activity>
                // The previous activity is neither finished nor destroyed; only the newest one is
                // kept.
                activity = Robolectric.buildActivity(cls, next).setup().get()
                settle(500)
                if (print) println("screen: ${cls.simpleName} ${texts(activity.window.decorView)}")
            }
            // When time runs out, the last activity reached is returned, so callers must check its
            // class themselves.
            return activity
        }
    }

    @Test
    fun start() {
        val backend = install()
        val main = launch(MainActivity::class.java, print = true)
        // An extra wait lets MainActivity's own startup work settle before its screen text is
        // printed.
        settle(3000)
        println("screen: ${main.javaClass.simpleName} ${texts(main.window.decorView)}")
        // The server is stopped before the assertion, so a failing assert does not leave it
        // running.
        backend.stop()
        assertTrue(main is MainActivity)
    }
}
