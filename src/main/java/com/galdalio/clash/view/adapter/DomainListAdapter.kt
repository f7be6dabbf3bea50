package com.galdalio.clash.view.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.galdalio.clash.R
import com.galdalio.clash.entity.DomainItemBean

/**
 * Host addresses for the source switch. The row at selectedPosition (-1: none) is highlighted and
 * shows its check mark.
 */
class DomainListAdapter(layoutResId: Int) :
    BaseQuickAdapter<DomainItemBean, BaseViewHolder>(layoutResId) {

    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: DomainItemBean) {
        val selected = holder.layoutPosition == selectedPosition
        holder.getViewOrNull<TextView>(R.id.domain_list_item_tv_address_name)?.text = item.address
        holder.getViewOrNull<View>(R.id.domain_item_checked)?.visibility =
            if (selected) View.VISIBLE else View.INVISIBLE
        holder.itemView.isSelected = selected
        holder.itemView.setBackgroundColor(
            if (selected) Color.parseColor("#D6F7F0") else Color.TRANSPARENT
        )
    }
}
