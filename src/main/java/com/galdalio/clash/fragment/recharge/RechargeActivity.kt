/*
 * Loads the recharge grades with the stored username, token and user id, lets the user pick one
 * and pays for it in two requests. pay creates the order. Its PAY answer starts orderPayment,
 * whose unionPay answer carries the payUrl opened with ACTION_VIEW. The loading dialog appears
 * when paying starts and is hidden at the end of that chain or at any failure along it.
 */
package com.galdalio.clash.fragment.recharge

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.PayType
import com.galdalio.clash.fragment.recharge.adapter.VIPRechargeAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.view.RxToast

/**
 * 会员充值: lists the recharge grades and pays the chosen one through the web payment page, which
 * opens outside the app. The order stays unpaid until the payment page completes it.
 */
class RechargeActivity : BaseActivity() {

    private lateinit var rechargeViewModel: RechargeViewModel
    private lateinit var rechargeList: RecyclerView
    private val rechargeAdapter = VIPRechargeAdapter()
    /**
     * Stays null until the grade list arrives, so paying before that only shows a warning.
     */
    private var selectedGrade: Grade? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        title.text = resources.getString(R.string.vip_recharge)

        rechargeList = findViewById(R.id.rvRechargeList)
        rechargeList.layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tvPay).setOnClickListener { payChosenGrade() }
        findViewById<TextView>(R.id.tvRechargeRecord).setOnClickListener {
            startActivity(Intent(this, ExpensesRecordActivity::class.java))
        }

        rechargeViewModel = ViewModelProvider(this)[RechargeViewModel::class.java]
        observe(this, rechargeViewModel)
        val mmkv = MMKV.defaultMMKV()
        // A missing key is sent as an empty string; the request goes out either way.
        rechargeViewModel.getPhRechargeInfo(
            mmkv.decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "") ?: "",
            mmkv.decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "") ?: "",
            mmkv.decodeString(BZYConstants.MMKV_KEY_USER_ID, "") ?: ""
        )
    }

    private fun payChosenGrade() {
        val grade = selectedGrade
        if (grade == null) {
            RxToast.warning(resources.getString(R.string.PleaseChoosePackage))
            return
        }
        showLoading("", this)
        rechargeViewModel.pay(PayType.PAY_TYPE_BiLai_WEB, grade, "0")
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                val rsp = httpStatus.rsp as? RechargeInfoRsp
                val info = rsp?.data
                // Both a code of 1000 and a data part are needed; otherwise the list stays empty
                // and the backend message, if any, is shown.
                if (rsp?.code != 1000 || info == null) {
                    RxToast.error(resources.getString(R.string.FailedRechargeList) + (rsp?.msg ?: ""))
                    return
                }
                // The adapter starts with its first row chosen.
                selectedGrade = info.grade?.firstOrNull()
                rechargeAdapter.setRechargeInfo(info, this)
                rechargeAdapter.setListener(object : VIPRechargeAdapter.VIPRechargeItemClickListener {
                    // A null grade keeps the previous choice.
                    override fun onItemClick(grade: Grade?) {
                        if (grade != null) {
                            selectedGrade = grade
                        }
                    }
                })
                // The adapter is attached only once it holds data and a listener, so the list
                // stays empty until the first good answer.
                rechargeList.adapter = rechargeAdapter
            }

            HttpReqType.PAY -> {
                val trade = httpStatus.rsp as? Trade
                // The dialog is hidden only when the order fails; on success it stays up through
                // the orderPayment step.
                if (trade == null || trade.code != 1000) {
                    hideLoading()
                    RxToast.error(resources.getString(R.string.OrderGenerationFailed) + (trade?.msg ?: ""))
                    return
                }
                rechargeViewModel.orderPayment(trade, 1, 11, "")
            }

            HttpReqType.unionPay -> {
                // Hidden first, since this is the last step whatever its result.
                hideLoading()
                val trade = httpStatus.rsp as? Trade
                val payUrl = trade?.payUrl
                if (trade?.code != 1000 || payUrl.isNullOrEmpty()) {
                    RxToast.error(resources.getString(R.string.PayError) + (trade?.msg ?: ""))
                    return
                }
                try {
                    // If no app can open the URL, startActivity throws and the catch shows the
                    // QR-code failure toast instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)))
                } catch (e: Exception) {
                    RxToast.error(resources.getString(R.string.FailedPaymentQRCode))
                }
            }

            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> RxToast.error(resources.getString(R.string.FailedRechargeList) + (httpStatus.msg ?: ""))
            // A failure at either payment step ends the chain, so the dialog is hidden here; a
            // failed grade-list request has no dialog to hide.
            HttpReqType.PAY, HttpReqType.unionPay -> {
                hideLoading()
                RxToast.error(resources.getString(R.string.PayError) + (httpStatus.msg ?: ""))
            }

            else -> {}
        }
    }
}
