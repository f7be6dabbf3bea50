/*
 * Pages through the user's recharge orders. pageInfo holds the current page; it is raised before
 * each load-more request and lowered again if that request fails. The first answer replaces the
 * list and later ones append. The size of each answer decides whether more can be loaded.
 */
package com.galdalio.clash.act

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.ExpensesRecordAdapter
import com.galdalio.clash.vm.MainAtyVM

/**
 * 充值记录: the user's orders, five per page; scrolling to the end loads the next page.
 */
class ExpensesRecordActivity : BaseActivity() {

    /**
     * One instance lives as long as the screen and is passed to every getExpensesRecord call; page
     * starts at 1.
     */
    data class PageInfo(var page: Int = 1)

    private val pageInfo = PageInfo()
    private val adapter = ExpensesRecordAdapter()
    private lateinit var mainViewModel: MainAtyVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_record)
        title.text = resources.getString(R.string.recharge_record)

        val recyclerView = findViewById<RecyclerView>(R.id.rv_expenses_record)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                pageInfo.page++
                mainViewModel.getExpensesRecord(pageInfo)
            }
        })

        mainViewModel = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainViewModel)
        mainViewModel.getExpensesRecord(pageInfo)
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        if (httpStatus.reqType != HttpReqType.EXPENSES_RECORD) return
        val rsp = httpStatus.rsp as? ExpensesRecordRsp
        // A missing answer counts as an empty page, which stops further loading.
        val records = rsp?.data?.list ?: emptyList()
        if (pageInfo.page == 1) {
            adapter.setNewInstance(records.toMutableList())
        } else {
            adapter.addData(records)
        }
        // A short page is the last one.
        if (records.size < 5) {
            // With five rows per page, a third page of 3 rows ends loading, while 5 rows allow
            // another request even if nothing more exists.
            adapter.loadMoreModule.loadMoreEnd()
        } else {
            adapter.loadMoreModule.loadMoreComplete()
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType != HttpReqType.EXPENSES_RECORD) return
        // Rolls the page back so the next scroll retries it. For example, if page 3 fails the page
        // drops to 2, and the next load asks for 3 again; page 1 stays at 1.
        if (pageInfo.page > 1) {
            pageInfo.page--
        }
        adapter.loadMoreModule.loadMoreFail()
        RxToast.error(resources.getString(R.string.QueryFailed) + (httpStatus.msg ?: ""))
    }
}
