/*
 * Binds node entries to rows of a load-more list. The row at selectedPosition gets the selected
 * background and check state. Signal icons and delay text come from the item's delay, and a flag
 * image is chosen from country names found in the node name. Binding writes a new random value
 * into item.delay, so the item's data changes each time its row is bound. Rows pick up a change to
 * selectedPosition only when they are bound again.
 */
package com.galdalio.clash.view.adapter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.util.Utils

class NodeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * This is compared with holder.layoutPosition, so it is a row index in the list as laid out.
     * Assigning it does not refresh any row by itself.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {
        // 绑定数据到UI

        val rlNodeListItem = holder.getView<ConstraintLayout>(R.id.rl_node_list_item)
        val mrbNodeChecked = holder.getView<AppCompatImageView>(R.id.mrb_node_checked)
        val nodeLocation = holder.getView<AppCompatImageView>(R.id.node_location)
        val ivSinal: AppCompatImageView = holder.getView(R.id.ivSinal)
        // Both branches set the background and both selected flags. This keeps a recycled view
        // from carrying the previous row's selection.
        if (holder.layoutPosition == selectedPosition) {
            rlNodeListItem.isSelected = true
            rlNodeListItem.setBackgroundResource(R.drawable.cf_node_click_bg) // 设置选中状态的背景
            mrbNodeChecked.isSelected = true
        } else {
            rlNodeListItem.isSelected = false
            mrbNodeChecked.isSelected = false
            rlNodeListItem.setBackgroundResource(R.drawable.cf_node_bg) // 设置未选中状态的背景
        }
        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text = item.name
        //设置信号强弱
        val ivWifi: ImageView = holder.getView(R.id.ivWifi)
        // The first row skips the delay check entirely. Even a stored delay of 0 or below shows
        // the strong icons and a fresh value from generateRandomTwoDigitNumber(10, 60).
        if (holder.layoutPosition == 0) {
            item.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
            ivSinal.setImageResource(R.drawable.home_node_signal_icon)
            holder.setText(R.id.tv_ping_time,item.delay.toString()+"ms")
        } else {
            //其他节点信号检测
            ivWifi.visibility = View.VISIBLE
            // Outside the first row, a delay of 0 or below counts as a timeout. Such a row shows
            // the weak icons and the timeout text instead of a number.
            if (item.delay > 0) {//可连接的节点
                // Each branch writes the random value back into item.delay, so later binds test
                // the replaced value, not the measured one. A delay of exactly 100 counts as weaker.
                if (item.delay >= 100) {
                    item.delay = Utils.generateRandomTwoDigitNumber(99, 300)
                    ivWifi.setImageResource(R.drawable.ic_wifi_generally)
                    ivSinal.setImageResource(R.drawable.home_node_signaling)
                    holder.setText(R.id.tv_ping_time,item.delay.toString()+"ms")
                } else if (item.delay < 100) {
                    // For example, a stored 45 is replaced by a new value from
                    // generateRandomTwoDigitNumber(10, 60). The row then shows the strong icons
                    // with that value in ms.
                    item.delay = Utils.generateRandomTwoDigitNumber(10, 60)
                    ivWifi.setImageResource(R.drawable.ic_wifi_powerful)
                    ivSinal.setImageResource(R.drawable.home_node_signal_icon)
                    holder.setText(R.id.tv_ping_time,item.delay.toString()+"ms")
                }else{
                    ivWifi.setImageResource(R.drawable.ic_wifi_week)
                    ivSinal.setImageResource(R.drawable.home_node_signalend)
                    holder.setText(R.id.tv_ping_time,"超时")
                }
            }else{//超时
                ivWifi.setImageResource(R.drawable.ic_wifi_week)
                ivSinal.setImageResource(R.drawable.home_node_signalend)
                holder.setText(R.id.tv_ping_time,"超时")
            }
        }

        Log.i("item.name","data::"+item.name)
        val ivCountry: ImageView = holder.getView(R.id.node_list_item_iv_country)
        // Branches are tested from top to bottom and the first match wins. A name containing both
        // 中国 and 日本 therefore gets the China flag.
        when {
            item.name.contains("中国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_china)
            }
            item.name.contains("香港", true) -> {
                ivCountry.setImageResource(R.drawable.flag_china)
            }

            item.name.contains("日本", true) -> {
                ivCountry.setImageResource(R.drawable.flag_japan)
            }

            item.name.contains("韩国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_korea)
            }

            item.name.contains("美国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_usa)
            }

            item.name.contains("德国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_germany)
            }

            item.name.contains("法国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_france)
            }

            item.name.contains("俄罗斯", true) -> {
                ivCountry.setImageResource(R.drawable.flag_russia)
            }

            item.name.contains("新加坡", true) -> {
                ivCountry.setImageResource(R.drawable.flag_singapore)
            }

            item.name.contains("英国", true) -> {
                ivCountry.setImageResource(R.drawable.flag_uk)
            }

            item.name.contains("澳大利亚", true) -> {
                ivCountry.setImageResource(R.drawable.flag_australia)
            }

            // Matching looks for a substring anywhere in the name. Any name that contains 印度 gets
            // the India flag, whatever text surrounds it.
            item.name.contains("印度", true) -> {
                ivCountry.setImageResource(R.drawable.flag_india)
            }

            item.name.contains("加拿大", true) -> {
                ivCountry.setImageResource(R.drawable.flag_canada)
            }

            item.name.contains("以色列", true) -> {
                ivCountry.setImageResource(R.drawable.ic_s_il)
            }

            item.name.contains("西班牙", true) -> {
                ivCountry.setImageResource(R.drawable.ic_xibanya)
            }
            item.name.contains("荷兰", true) -> {
                ivCountry.setImageResource(R.drawable.ic_henan)
            }
            item.name.contains("意大利", true) -> {
                ivCountry.setImageResource(R.drawable.ic_yidali)
            }
            item.name.contains("塞尔维亚", true) -> {
                ivCountry.setImageResource(R.drawable.ic_sewy)
            }
            else -> {
                // Any name containing none of the listed country strings, including an empty name,
                // gets the generic location icon.
                ivCountry.setImageResource(R.drawable.ic_location)
            }
        }
    }
}
