/*
 * Shows the names in a mutable list it shares with its owner. The click hands the ModelAssistent,
 * not a position, so the owner does the removal and must then notify the adapter. Clicks before a
 * listener is set do nothing.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelAssistent

/**
 * The assistants chosen for the work-day trip; a click hands the assistant to remove.
 */
class ListAssistentSelectedAdapter(
    private val context: Context,
    private val assistents: MutableList<ModelAssistent>
) : RecyclerView.Adapter<ListAssistentSelectedAdapter.ViewHolder>() {

    private var onClick: ((ModelAssistent) -> Unit)? = null

    fun setOnClickListener(listener: (ModelAssistent) -> Unit) {
        onClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_assistent_selected, parent, false))

    override fun getItemCount(): Int = assistents.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val assistent = assistents[position]
        holder.nome.text = assistent.nome
        // The lambda captures the assistant bound to this row, so the click reports the model even
        // if positions later shift.
        holder.itemView.setOnClickListener { onClick?.invoke(assistent) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nome: TextView = view.findViewById(R.id.itemAssistentNome)
    }
}
