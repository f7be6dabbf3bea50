/*
 * Shows recharge grades as selectable rows, each with a price, a duration label, a per-day average
 * and an optional gift-day badge. setRechargeInfo must run before the RecyclerView counts or binds
 * rows, because it supplies the lateinit data and the context that creating and binding rows read.
 * A tap stores its position in selectedPosition, notifies the listener and rebinds all rows
 * through notifyDataSetChanged, so the highlight moves to the tapped row. The listener is optional
 * and can be replaced or cleared at any time.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo

class VIPRechargeAdapter : RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {

    /**
     * Holds the grade list plus the first-pay and not-first-pay gift days, which add to every
     * row's gift total.
     */
    private lateinit var rechargeInfo: RechargeInfo

    private var clickListener: VIPRechargeItemClickListener? = null

    /**
     * Null until setRechargeInfo runs; binding dereferences it with !!, so binding before that
     * throws.
     */
    private var context: Context? = null

    /**
     * Starts at 0, so the first row is highlighted by default. setRechargeInfo does not reset it,
     * so it can point past the end of new data.
     */
    private var selectedPosition: Int = 0

    /**
     * The adapter needs setRechargeInfo before it is attached, since reading the lateinit
     * rechargeInfo earlier throws UninitializedPropertyAccessException.
     */
    override fun getItemCount(): Int  = rechargeInfo.grade?.size?:0

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n", "DefaultLocale")
    override fun onBindViewHolder(holder: VIPRechargeViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if(rechargeInfo.grade != null){
            // Rows whose days is null still get this price text and the cyn label before the days
            // check.
            holder.tvDiscount.text = context!!.resources.getString(R.string.CYNy) + rechargeInfo.grade!![position].amount
            holder.cyn.text = context!!.resources.getString(R.string.everyDay)

            if(rechargeInfo.grade!![position].days != null) {
                // A missing giftDay or global gift field counts as 0. For example, giftDay 5,
                // firstPayGiftDay 3 and notFirstPayGiftDay 2 give 10.
                val totalGiftAmount = (rechargeInfo.grade?.getOrNull(position)?.giftDay
                    ?: 0) + (rechargeInfo.firstPayGiftDay?.toInt() ?: 0) + (rechargeInfo.notFirstPayGiftDay?.toInt() ?: 0)
                Log.i("AAAATAAAA", "totalGiftAmount:::" + totalGiftAmount)
                // The counts 30, 90, 180 and 365 use preset labels; any other count builds its
                // label from the number plus the day string.
                when (rechargeInfo.grade?.getOrNull(position)?.days) {
                    30 -> {
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price30)

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let {
                            // Average is amount divided by (days + totalGiftAmount), formatted to
                            // two decimals and put in place of "$". For example, amount 90, days
                            // 30 and gifts 10 give 90 / 40 = 2.25. String.format uses the default
                            // locale, so the decimal separator can differ.
                            holder.tvDayAverage.text =
                                context!!.resources.getString(R.string.Yuan).replace(
                                    "$", String.format("%.2f", rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble() / (totalGiftAmount + 30)))
                        }
                    }

                    90 -> {
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price90)

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let {
                            holder.tvDayAverage.text =
                                context!!.resources.getString(R.string.Yuan).replace(
                                    "$", String.format("%.2f", rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble() / (totalGiftAmount + 90)))
                        }
                    }

                    180 -> {
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price180)

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let {
                            holder.tvDayAverage.text =
                                context!!.resources.getString(R.string.Yuan).replace(
                                    "$", String.format("%.2f", rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble() / (totalGiftAmount + 180)))
                        }
                    }

                    365 -> {
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.price365)

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let {
                            holder.tvDayAverage.text =
                                context!!.resources.getString(R.string.Yuan).replace(
                                    "$", String.format("%.2f", rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble() / (totalGiftAmount + 365)))
                        }
                    }

                    else -> {
                        // day is non-null here because the enclosing branch already checked days.
                        val day = rechargeInfo.grade?.getOrNull(position)?.days

                        holder.tvDayTxt.text = day.toString() + context!!.resources.getString(R.string.day)

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let {
                            holder.tvDayAverage.text = context!!.resources.getString(R.string.Yuan).replace(
                                "$",
                                String.format(
                                    "%.2f",
                                    rechargeInfo.grade?.getOrNull(position)?.amount!!.toDouble() / (day!! + totalGiftAmount))
                            )
                        }
                    }
                }
                // The selected row gets the ly_pay_item_bg background; every other row is reset to
                // oc_language_bg, since recycled views keep earlier styling.
                if (selectedPosition == position) {
                    holder.rechargeItemRl.isSelected = true
                    holder.rechargeItemRl.setBackgroundResource(R.drawable.ly_pay_item_bg)
                    // The first item reports itself as selected while it is still the default choice
                    if (selectedPosition == 0) {
                        // This runs on every bind of row 0 while selectedPosition is 0, including
                        // rebinds from notifyDataSetChanged, so the listener can receive the first
                        // grade more than once.
                        clickListener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                    }
                } else {
                    holder.rechargeItemRl.isSelected = false
                    holder.rechargeItemRl.setBackgroundResource(R.drawable.oc_language_bg)
                }
                // position is captured at bind time. The listener hears the tapped grade before
                // selectedPosition changes and the rows are rebound.
                holder.rechargeItemRl.setOnClickListener { v: View? ->
                    clickListener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                    selectedPosition = position
                    notifyDataSetChanged()
                }

                // The badge is shown only when all three gift fields are present and their total
                // is positive.
                if (rechargeInfo.grade?.getOrNull(position)?.giftDay != null && rechargeInfo.firstPayGiftDay != null && rechargeInfo.notFirstPayGiftDay != null) {
                    if (totalGiftAmount > 0) {
                        holder.clRandomlySend.visibility = View.VISIBLE
                        // The GiveawayDay string gets "$" replaced by the summed gift days.
                        holder.tvRandomlySend.text = context!!.resources.getString(R.string.GiveawayDay).replace("$", totalGiftAmount.toString())
                    } else {
                        holder.clRandomlySend.visibility = View.GONE
                    }
                } else {
                    holder.clRandomlySend.visibility = View.GONE
                }
            } else {
                // A recycled row drops what an earlier grade left on it.
                holder.rechargeItemRl.setOnClickListener(null)
                holder.rechargeItemRl.isSelected = false
                holder.rechargeItemRl.setBackgroundResource(R.drawable.oc_language_bg)
                holder.tvDayTxt.text = ""
                holder.tvDayAverage.text = ""
                holder.clRandomlySend.visibility = View.GONE
            }
        }
    }

    /**
     * Inflates with the stored context rather than parent's, which is one more reason
     * setRechargeInfo must come first.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        return VIPRechargeViewHolder(
            LayoutInflater.from(context).inflate(R.layout.vip_recharge_list_item_layout, parent, false)
        )
    }

    /**
     * Replaces the data and context without notifying the RecyclerView, so an attached list
     * refreshes only when the caller triggers it.
     */
    fun setRechargeInfo(rechargeInfo: RechargeInfo, context: Context) {
        this.rechargeInfo = rechargeInfo
        this.context = context
    }

    fun setListener(listener: VIPRechargeItemClickListener?) {
        clickListener = listener
    }

    /**
     * Looks up each child view once per holder, so binding reuses the references.
     */
    inner class VIPRechargeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage: TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
        val clRandomlySend: ConstraintLayout = itemView.findViewById(R.id.clRandomlySend)
        val tvRandomlySend: TextView = itemView.findViewById(R.id.tvRandomlySend)
        val cyn: TextView = itemView.findViewById(R.id.cyn)
    }

    interface VIPRechargeItemClickListener {
        /**
         * grade is null when getOrNull finds no entry at the position.
         */
        fun onItemClick(grade: Grade?)
    }
}
