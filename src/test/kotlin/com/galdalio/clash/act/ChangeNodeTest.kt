/*
 * Tests the node-switching screen and the Home fragment's use of it, against a local BackendServer
 * and the Clash core reached through MainActivity's binders. main installs the server, launches to
 * MainActivity and waits until a profile is active; when asked, it also grants a day of time so
 * the account is valid. openNodes then waits for the node list. HomeFragment keeps clashRunning
 * and isGlo in static fields, so they are reset before each launch and after each test to keep one
 * test's state out of the next. Clash queries are suspend calls, wrapped in runBlocking.
 */
package com.galdalio.clash.act

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ProxySort
import com.cncat.vpn.core.model.TunnelState
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChangeNodeTest {
    private var backend: BackendServer? = null
    private val mmkv get() = MMKV.defaultMMKV()
    /**
     * The three proxies expected from the server's subscription; the node list shows them after a
     * synthetic first row.
     */
    private val subNodes = listOf("香港 01", "日本 01", "美国 01")

    @After
    fun stop() {
        HomeFragment.clashRunning = false
        HomeFragment.isGlo = false
        backend?.stop()
    }

    /** MainActivity with its subscribed active profile; [grant] gives the account a day. */
    private fun main(grant: Boolean): MainActivity {
        val b = AppHost.install().also { backend = it }
        HomeFragment.clashRunning = false
        HomeFragment.isGlo = false
        val main = AppHost.launch(MainActivity::class.java) as MainActivity
        // profileBinder is polled until queryActive returns a profile.
        AppHost.settle(20_000) { runBlocking { main.profileBinder!!.queryActive() } != null }
        if (grant) {
            // 86_400_000 ms is one day. goCheckLogin then refreshes the account until
            // vpn_valid_period lies in the future.
            b.grantTime(mmkv.decodeString("remember_username")!!, 86_400_000)
            main.goCheckLogin()
            AppHost.settle(10_000) { mmkv.decodeLong("vpn_valid_period") > System.currentTimeMillis() }
        }
        return main
    }

    /**
     * Unlike settle, which only returns, await fails the test if the condition is still false
     * after 30 s.
     */
    private fun await(cond: () -> Boolean) = AppHost.settle(30_000, cond).also { assertTrue(cond()) }
    /**
     * now is the proxy currently selected in the named group.
     */
    private fun now(main: MainActivity, group: String) = runBlocking { main.clashBinder!!.queryProxyGroup(group, ProxySort.Default).now }
    private fun mode(main: MainActivity) = runBlocking { main.clashBinder!!.queryOverride(Clash.OverrideSlot.Session).mode }

    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun names(a: ChangeNodeActivity) = a.nodeListAdapter.data.map { it.name }
    private fun openNodes(): ChangeNodeActivity {
        val change = Robolectric.buildActivity(ChangeNodeActivity::class.java).setup().get()
        // Four rows: the synthetic entry plus the three subscription nodes.
        await { names(change).size == 4 }
        return change
    }

    /** The node list arrives (and is cached), a pick comes back to Home's label. */
    @Test
    fun pickedNodeReturnsToHome() {
        val main = main(grant = true)
        val home = home(main)
        home.view!!.findViewById<View>(R.id.shadowNode).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ChangeNodeActivity::class.java.name, started.intent.component!!.className)
        // Stopped and started again before the nodes arrive: the first 15 s timeout must not outlive the second.
        val host = mmkv.decodeString("current_host")
        val controller = Robolectric.buildActivity(ChangeNodeActivity::class.java, started.intent).setup()
        // The pause-to-resume round trip restarts node loading before the first answer arrives.
        controller.pause().stop().restart().start().resume()
        val change = controller.get()
        await { names(change) == listOf("自动选择") + subNodes }
        // Advancing the looper 20 s runs past any 15 s timeout still pending. A stray one would
        // show the switching toast and change current_host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertFalse(ShadowToast.showedToast("获取节点失败...正在切换其他地址"))
        assertEquals(host, mmkv.decodeString("current_host"))
        // The list is cached as the serStore string, so a fresh activity that is only created
        // shows the same names without waiting for the server.
        assertEquals(change.serStore.nodes, mmkv.decodeString("NODE_All_ITEM_NAME_KEY"))
        val cached = Robolectric.buildActivity(ChangeNodeActivity::class.java).create().get()
        assertEquals(listOf("自动选择") + subNodes, names(cached))

        // Position 2 is 日本 01, because position 0 holds the synthetic row.
        change.nodeListRv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        await { change.isFinishing }
        // Robolectric does not deliver results on its own; receiveResult passes the finished
        // screen's code and intent to MainActivity.
        shadowOf(main).receiveResult(started.intent, shadowOf(change).resultCode, shadowOf(change).resultIntent)
        await { home.view!!.findViewById<TextView>(R.id.tvNodeStr).text.toString() == "日本 01" }
        assertEquals("日本 01", mmkv.decodeString("node_select_name_key"))
    }

    /** The switch stores and broadcasts the mode; checkGlobalMode patches override and selector. */
    @Test
    fun proxyModeSwitchPatchesClash() {
        val main = main(grant = false)
        val change = openNodes()
        mmkv.encode("node_select_name_key", "美国 01")
        // The first click turns global mode on: it stores global_model and sets
        // HomeFragment.isGlo.
        change.sbSwitch.performClick()
        AppHost.settle(200)
        assertTrue(mmkv.decodeBool("global_model"))
        assertTrue(HomeFragment.isGlo)
        // clashRunning is set by hand because this test starts no tunnel.
        HomeFragment.clashRunning = true
        home(main).checkGlobalMode()
        // In global mode the chosen node goes into the GLOBAL selector and the session override
        // mode becomes Global.
        await { now(main, "GLOBAL") == "美国 01" && mode(main) == TunnelState.Mode.Global }

        mmkv.encode("node_select_name_key", "日本 01")
        change.sbSwitch.performClick()
        AppHost.settle(200)
        // The default of true makes this check fail unless false was actually written.
        assertFalse(mmkv.decodeBool("global_model", true))
        assertFalse(HomeFragment.isGlo)
        home(main).checkGlobalMode()
        // Back in rule mode, the node goes into PROXY and the override mode becomes Rule.
        await { now(main, "PROXY") == "日本 01" && mode(main) == TunnelState.Mode.Rule }
    }

    /** Speed test only while accelerating; measured group delays rebuild the list; no groups end the test. */
    @Test
    fun speedTestUpdatesList() {
        HomeFragment.clashRunning = true
        // A bare activity has no profile and no list, so its speed test ends at once and the
        // button text comes back.
        val bare = Robolectric.buildActivity(ChangeNodeActivity::class.java).create().get()
        bare.moreTv.performClick()
        AppHost.settle(5_000) { !bare.speedTesting }
        assertEquals("线路测速", bare.moreTv.text.toString())

        val main = main(grant = false)
        val change = openNodes()
        change.moreTv.performClick()
        // With clashRunning false, the test is refused with a toast and nothing is measured.
        assertEquals("请先开启加速后,再进行测试.", ShadowToast.getTextOfLatestToast())
        HomeFragment.clashRunning = true
        change.moreTv.performClick()
        assertEquals("测速中", change.moreTv.text.toString())
        // After measuring, the list holds only the three nodes, without the synthetic row, and the
        // button text is restored.
        await { names(change) == subNodes }
        assertEquals("线路测速", change.moreTv.text.toString())
        val group = runBlocking { main.clashBinder!!.queryProxyGroup("PROXY", ProxySort.Default) }
        assertTrue(group.proxies.all { it.delay > 0 })
    }

    /** parseNodes: empty input, JSON strings with the synthetic first entry, objects instead of strings. */
    @Test
    fun parseNodesRules() {
        val a = Robolectric.buildActivity(ChangeNodeActivity::class.java).get()
        // Empty input gives an empty list, without the synthetic row.
        assertTrue(a.parseNodes("").isEmpty())
        // The input is an array of strings, each holding one node's JSON; the result puts the
        // synthetic row first.
        val nodes = a.parseNodes("[\"{\\\"name\\\":\\\"A\\\",\\\"port\\\":8}\"]")
        assertEquals(listOf("自动选择", "A"), nodes.map { it.name })
        assertEquals(8, nodes[1].port)
        assertTrue(nodes[1].delay in 10..60)
        // Elements that are objects instead of strings make parseNodes throw.
        assertTrue(runCatching { a.parseNodes("[{\"name\":\"A\"}]") }.isFailure)
    }

    /** NodeListAdapter: first row always strong, 100 and more weaker, <100 strong, <=0 times out. */
    @Test
    fun nodeDelayBands() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = NodeListAdapter(R.layout.node_list_item_layout)
        val rv = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }
        // Delays 500, 150, 50, 100, 0 and -5. Row 0 shows as strong despite its 500; 150 and 100
        // fall in the weaker band; 50 is strong; 0 and -5 time out.
        adapter.setNewInstance(listOf(500, 150, 50, 100, 0, -5).map { ClashNodebBean(name = "n$it", delay = it) }.toMutableList())
        // A 20000-pixel tall measure lays out all six rows, so each one has a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        val shown = (0 until 6).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_ping_time).text.toString() }
        fun ms(s: String) = s.removeSuffix("ms").toInt()
        // The assertions accept value ranges rather than the given delays: 10..60 ms for strong
        // rows and 99..300 ms for weaker ones.
        assertTrue(ms(shown[0]) in 10..60)
        assertTrue(ms(shown[1]) in 99..300)
        assertTrue(ms(shown[2]) in 10..60)
        assertTrue(ms(shown[3]) in 99..300)
        assertEquals(listOf("超时", "超时"), shown.drop(4))
    }
}
