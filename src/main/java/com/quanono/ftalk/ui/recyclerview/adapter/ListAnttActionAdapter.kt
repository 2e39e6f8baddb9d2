/*
 * Binds a fixed list of ModelActionIcon to item_action_antt tiles, each showing its icon and
 * label. The highlight compares each id with actionMarked, so a null actionMarked highlights no
 * tile. The click listener is read at click time, so it can be set after binding; until it is set,
 * clicks do nothing.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelActionIcon

/**
 * The tiles of an action keyboard; a click hands the action's id. actionMarked, the action in
 * course, is shown highlighted.
 */
class ListAnttActionAdapter(
    private val context: Context,
    private val actions: List<ModelActionIcon>,
    private val actionMarked: Int? = null
) : RecyclerView.Adapter<ListAnttActionAdapter.ViewHolder>() {

    private var onClick: ((Int) -> Unit)? = null

    fun setOnClickListener(listener: (Int) -> Unit) {
        onClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_action_antt, parent, false))

    override fun getItemCount(): Int = actions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val action = actions[position]
        holder.icon.setImageResource(action.icon)
        holder.label.text = action.label
        // Resource 0 clears the background of unmarked tiles, so a recycled view cannot keep
        // another action's highlight.
        holder.itemView.setBackgroundResource(if (action.id == actionMarked) R.color.colorAccent else 0)
        // Hands the action's id, not its position; the keyboard treats -1 as ending the trip.
        holder.itemView.setOnClickListener { onClick?.invoke(action.id) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.itemActionIcon)
        val label: TextView = view.findViewById(R.id.itemActionLabel)
    }
}
