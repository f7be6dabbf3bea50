/*
 * Tests the recharge screens. One test pays through an outside page, one pages through the order
 * records, and two check how adapter rows are formatted. The flow tests launch MainActivity
 * through AppHost and empty the queue of started intents. Each next intent is then taken with
 * started() and its activity built by hand, because Robolectric only records started activities
 * and does not run them. The adapter tests bind rows directly, with no backend.
 */
package com.galdalio.clash.fragment.recharge

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.recharge.adapter.VIPRechargeAdapter
import com.galdalio.clash.fragment.setting.SettingFragment
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Each call removes one intent from the queue; if the queue is empty, the declared non-null
     * Intent type throws on the returned null.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun launchMain(): MainActivity {
        val main = AppHost.launch(MainActivity::class.java) as MainActivity
        // Lets launch work run for 2000 ms, then empties the intent queue, so started() sees only
        // the intents the test itself causes.
        AppHost.settle(2000)
        while (shadowOf(app).nextStartedActivity != null) Unit
        return main
    }

    /** Quick recharge and top-up open the grades; paying one opens the pay page outside; the order stays unpaid. */
    @Test
    fun rechargePaysThroughOutsidePage() {
        val backend = AppHost.install()
        val main = launchMain()
        val settings = main.supportFragmentManager.fragments.first { it is SettingFragment }.requireView()
        settings.findViewById<View>(R.id.tvTopUp).performClick()
        // Consuming the top-up intent here means the next started() returns the intent from the
        // home screen's quick recharge.
        assertEquals(RechargeActivity::class.java.name, started().component!!.className)
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        home.findViewById<View>(R.id.shadowRecharge).performClick()
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java, started()).setup().get()
        val rv = recharge.findViewById<RecyclerView>(R.id.rvRechargeList)
        // Waits for the backend's four grades to fill the list.
        AppHost.settle(10_000) { rv.adapter?.itemCount == 4 }
        assertEquals(4, rv.adapter!!.itemCount)
        // Picks the second grade; the order the backend creates for it must cover 90 days.
        rv.getChildAt(1).findViewById<View>(R.id.rl_recharge_item).performClick()
        recharge.findViewById<View>(R.id.tvPay).performClick()
        // Both the payment request and the outside page intent must exist before the order is
        // read.
        AppHost.settle(10_000) { backend.requests.contains("/api/order/payment") && shadowOf(app).peekNextStartedActivity() != null }
        val order = backend.orders.single()
        assertEquals(90, order.days)
        val pay = started()
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString!!.endsWith("/pay/${order.outTradeNo}"))
        // Nothing in the test pays, so the backend's order stays unpaid.
        assertEquals("unpaid", order.status)
        backend.stop()
    }

    /** The record screen from the recharge screen lists the user's orders page by page. */
    @Test
    fun expensesRecordPages() {
        val backend = AppHost.install()
        launchMain()
        val account = MMKV.defaultMMKV().decodeString("remember_username")!!
        // Six orders, T0 to T5, for the logged-in account, each 15.00 for 30 days.
        repeat(6) { backend.orders.add(BackendServer.Order("T$it", account, "15.00", 30, "6")) }
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java).setup().get()
        recharge.findViewById<View>(R.id.tvRechargeRecord).performClick()
        val record = Robolectric.buildActivity(ExpensesRecordActivity::class.java, started()).setup().get()
        val rv = record.findViewById<RecyclerView>(R.id.rv_expenses_record)
        val adapter = rv.adapter as ExpensesRecordAdapter
        // The first page holds five orders; scrolling to the last row loads the sixth, making two
        // list requests in all.
        AppHost.settle(10_000) { adapter.data.size == 5 }
        // The first row is taken before the scroll, while it is still the row bound to position 0.
        val row = rv.getChildAt(0)
        rv.scrollToPosition(adapter.itemCount - 1)
        AppHost.settle(10_000) { adapter.data.size == 6 }
        assertEquals(6, adapter.data.size)
        assertEquals("30" + record.getString(R.string.DayVip), text(row, R.id.tv_order_title))
        assertEquals(2, backend.requests.count { it == "/api/order/list" })
        backend.stop()
    }

    /** VIPRechargeAdapter: per-day price over paid plus gift days, gift badge only for a positive total. */
    @Test
    fun gradeRowsShowPerDayPriceAndGift() {
        val context = Robolectric.buildActivity(RechargeActivity::class.java).get()
        val parent = FrameLayout(context)
        fun row(info: RechargeInfo): View {
            val adapter = VIPRechargeAdapter()
            adapter.setRechargeInfo(info, context)
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, 0)
            return holder.itemView
        }
        val yuan = context.getString(R.string.Yuan)
        // Price 30 over 30 paid plus 15 gift days (the grade's 5 plus the info's 10) gives 30 / 45
        // ≈ 0.67 per day, shown in the Yuan string's "$" placeholder.
        val gifted = row(RechargeInfo(listOf(Grade(1, "30", 30, 5)), "10", "0"))
        assertEquals(yuan.replace("$", "0.67"), text(gifted, R.id.tvDayAverage))
        assertEquals(View.VISIBLE, gifted.findViewById<View>(R.id.clRandomlySend).visibility)
        assertEquals(context.getString(R.string.GiveawayDay).replace("$", "15"), text(gifted, R.id.tvRandomlySend))
        // No gift days: 10 over 7 days ≈ 1.43 per day, and the gift badge stays hidden.
        val plain = row(RechargeInfo(listOf(Grade(2, "10", 7, 0)), "0", "0"))
        assertEquals("7" + context.getString(R.string.day), text(plain, R.id.tvDayTxt))
        assertEquals(yuan.replace("$", "1.43"), text(plain, R.id.tvDayAverage))
        assertEquals(View.GONE, plain.findViewById<View>(R.id.clRandomlySend).visibility)
    }

    /** ExpensesRecordAdapter: without rechargeDays the title is whole hours of minutes; a blank amount is ¥ 0.00. */
    @Test
    fun recordRowFallbacks() {
        val context = Robolectric.buildActivity(ExpensesRecordActivity::class.java).get()
        val rv = RecyclerView(context)
        rv.layoutManager = LinearLayoutManager(context)
        val adapter = ExpensesRecordAdapter()
        rv.adapter = adapter
        adapter.setNewInstance(mutableListOf(ExpensesRecord(rechargeDays = null, rechargeMins = 90, actuallyPaid = " "),
            ExpensesRecord(rechargeDays = 30, actuallyPaid = "15.00")))
        fun row(position: Int) = adapter.onCreateViewHolder(rv, 0).also { adapter.onBindViewHolder(it, position) }.itemView
        // With no rechargeDays, 90 minutes shows as 1 whole hour, because the leftover 30 minutes
        // are dropped.
        assertEquals("1" + context.getString(R.string.hourVip), text(row(0), R.id.tv_order_title))
        // A blank amount falls back to "¥ 0.00", while a real amount keeps its own digits after "¥
        // ".
        assertEquals("¥ 0.00", text(row(0), R.id.tv_actually_paid))
        assertEquals("¥ 15.00", text(row(1), R.id.tv_actually_paid))
    }
}
