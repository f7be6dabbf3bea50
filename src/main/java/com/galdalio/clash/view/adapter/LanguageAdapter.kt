/*
 * Shows a list of languages, each with a chosen or unchosen marker, and hands row clicks to a
 * registered listener. notifyAdapter must run before any view is created, because
 * onCreateViewHolder inflates with the Context it stores. The listener receives the whole backing
 * list plus the clicked index. Changing isChoose and asking for a rebind is left to the listener.
 */
package com.galdalio.clash.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.entity.LanguageInfoEntity

class LanguageAdapter :
    RecyclerView.Adapter<LanguageAdapter.LanguageAdapterViewHolder>() {
    private var context: Context? = null
    /**
     * The adapter owns this backing list. Only notifyAdapter adds to it, and nothing here removes
     * entries.
     */
    private val items: MutableList<LanguageInfoEntity> = ArrayList()
    private var listener: onItemClickListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun notifyAdapter(infoList: List<LanguageInfoEntity>, context: Context) {
        // Entries are appended, not replaced. Passing the same three languages twice shows six
        // rows.
        items.addAll(infoList)
        this.context = context
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: LanguageAdapterViewHolder, position: Int) {
        val item = items.get(holder.adapterPosition)
        holder.languageTxt.text = item.language
        // Only the last row hides its divider. INVISIBLE keeps the divider's space, so every row
        // has the same height.
        if (position == items.size - 1) {
            holder.viewLine.visibility = View.INVISIBLE
        } else {
            holder.viewLine.visibility = View.VISIBLE
        }

        // The marker reflects the item's isChoose flag at bind time. It updates only when the row
        // is bound again.
        if (item.isChoose) {
            holder.AIImg.setImageResource(R.drawable.node_choose_bg)
        } else {
            holder.AIImg.setImageResource(R.drawable.node_no_choose_bg)
        }

        holder.clBox.setOnClickListener {
            // adapterPosition is read when the click happens, so the reported index follows the
            // row's current place in the list.
            listener?.onItemClick(items, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapterViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.language_item_layout, parent, false)
        return LanguageAdapterViewHolder(view)
    }


    inner class LanguageAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val AIImg: AppCompatImageView = itemView.findViewById(R.id.AIImg)
        val languageTxt: TextView = itemView.findViewById(R.id.LanguageTxt)
        val viewLine: View = itemView.findViewById(R.id.viewLIne)
        val clBox: ConstraintLayout = itemView.findViewById(R.id.clBox)
    }

    interface onItemClickListener {
        fun onItemClick(languageInfoList: List<LanguageInfoEntity>, position: Int)
    }

    /**
     * Passing null clears the listener, and row clicks then do nothing.
     */
    fun setListener(listener: onItemClickListener?) {
        this.listener = listener
    }
}
