/*
 * Binds each expense record to one row of a load-more list. Each label is a localized string
 * resource prefix followed by a record field. The title counts days when rechargeDays is set, and
 * hours otherwise. A payment type code selects one of three localized payment names, and a blank
 * paid amount shows as zero.
 */
package com.galdalio.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.conf.PayType
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.util.CommonUtils

class ExpensesRecordAdapter(layoutResId: Int = R.layout.expenses_record_item_layout) :
    BaseQuickAdapter<ExpensesRecord, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {
        // rechargeDays takes precedence. rechargeMins is read only when rechargeDays is null, so a
        // record carrying both shows days.
        if (item.rechargeDays != null) {
            holder.setText(
                R.id.tv_order_title,item.rechargeDays.toString()+CommonUtils.getApp().resources.getString(R.string.DayVip)
            )
        } else {
            // The title shows rechargeMins divided by 60. If the field is an integer, the
            // remainder is dropped, so 150 shows as 2 and 59 as 0.
            holder.setText(
                R.id.tv_order_title,(item.rechargeMins / 60).toString()+CommonUtils.getApp().resources.getString(R.string.hourVip)
            )
        }
        holder.setText(
            R.id.tv_order_num,CommonUtils.getApp().resources.getString(R.string.OrderNumber) + item.orderNumber
        )
        var payTypeName = ""
        // payType is compared as text, so 1, 2 and 6 match whether the field holds a number or a
        // string. Any other code leaves payTypeName empty and only the label prefix is shown.
        when (item.payType.toString()) {
            PayType.PAY_TYPE_ALI -> {
                payTypeName = CommonUtils.getApp().resources.getString(R.string.alipay)
            }
            PayType.PAY_TYPE_WX -> {
                payTypeName = CommonUtils.getApp().resources.getString(R.string.wxpay)
            }
            "6" -> {
                payTypeName = CommonUtils.getApp().resources.getString(R.string.WebPayment)
            }
        }
        holder.setText(
            R.id.tv_pay_type,CommonUtils.getApp().resources.getString(R.string.PaymentMethods) + payTypeName
        )
        holder.setText(
            R.id.tv_order_time,CommonUtils.getApp().resources.getString(R.string.OrderDate) + item.rechargeDate
        )
        holder.setText(
            R.id.tv_vip_validity_time,
            CommonUtils.getApp().resources.getString(R.string.MembershipValidityPeriod) + item.rechargeValidity
        )
        // A null, empty or whitespace-only actuallyPaid shows as "¥ 0.00". Any other value is
        // appended exactly as received, without number formatting.
        holder.setText(
            R.id.tv_actually_paid, "¥ "+(if (item.actuallyPaid.isNullOrBlank()) "0.00" else item.actuallyPaid)
        )
    }
}
