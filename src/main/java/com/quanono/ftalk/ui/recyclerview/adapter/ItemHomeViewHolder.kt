package com.quanono.ftalk.ui.recyclerview.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R

/**
 * A row of the Home lists (item_home): what names the entry, a detail and a date.
 */
class ItemHomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.itemHomeTitle)
    val detail: TextView = view.findViewById(R.id.itemHomeDetail)
    val date: TextView = view.findViewById(R.id.itemHomeDate)

    /** A trip's detail: its number of actions. */
    fun showActions(count: Int) {
        detail.text = itemView.context.getString(R.string.quantidadeAcoes).replace("$1", count.toString(), false)
    }
}
