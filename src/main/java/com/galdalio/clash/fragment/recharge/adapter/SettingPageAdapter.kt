/*
 * Shows setting entries in a RecyclerView, where each row has an icon, a title and a hint taken
 * from one SettingPageBean. The host calls setSettingPageList with the list and the inflation
 * context, and may call setListener. Tapping a row's shadow container passes that row's bean to
 * the listener and then redraws every row.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.lihang.ShadowLayout
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.SettingPageBean

class SettingPageAdapter : RecyclerView.Adapter<SettingPageAdapter.SettingPageViewHolder>(){

    /**
     * Must be set through setSettingPageList before the adapter is attached, because getItemCount
     * reads it and an unset lateinit throws.
     */
    private lateinit var settingPageList:List<SettingPageBean>

    /**
     * Optional; while it is null, a tap still redraws all rows but reports nothing.
     */
    private var itemClickListener:SettingPageAdapterItemClick? = null

    private var context: Context? = null


    override fun getItemCount(): Int {
        return settingPageList.size
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n", "DefaultLocale")
    override fun onBindViewHolder(holder: SettingPageViewHolder, @SuppressLint("RecyclerView") position: Int) {

        // imgSrc is used directly as a drawable resource id.
        holder.aivIcon.setImageResource(settingPageList[position].imgSrc)
        holder.itemName.text = settingPageList[position].name
        holder.itemNameTips.text = settingPageList[position].nameTips

        // The click reads the item at the position captured at bind time, which is why the
        // RecyclerView lint warning is suppressed; the full redraw afterwards rebinds every row,
        // giving each handler a current position.
        holder.shadowItem.setOnClickListener {
            itemClickListener?.onItemClick(settingPageList[position])
            notifyDataSetChanged()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingPageViewHolder {
        // Inflates with the context stored by setSettingPageList, not parent's, so that call must
        // come before any view is created.
        return SettingPageViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_setting_page, parent, false))
    }


    /**
     * Does not notify the adapter, so a list set after the adapter is shown appears only after a
     * notify call.
     */
    fun setSettingPageList(settingPageList: List<SettingPageBean>, context: Context) {
        this.settingPageList = settingPageList
        this.context = context
    }


    /**
     * The views are looked up once per created holder, not once per bind.
     */
    inner class SettingPageViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val shadowItem:ShadowLayout = itemView.findViewById(R.id.shadowItem)
        val aivIcon:AppCompatImageView = itemView.findViewById(R.id.aivIcon)
        val itemName:TextView = itemView.findViewById(R.id.itemName)
        val itemNameTips:TextView = itemView.findViewById(R.id.itemNameTips)
    }


    fun setListener(listener: SettingPageAdapterItemClick) {
        itemClickListener = listener
    }

    /**
     * The adapter always passes a bean from its list, never null.
     */
    interface SettingPageAdapterItemClick {
        fun onItemClick(itemData: SettingPageBean?)
    }

}
