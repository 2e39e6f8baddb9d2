/*
 * Binds the conversation list that ChatFragment shares and refills, using the item_home rows of
 * ItemHomeViewHolder. The detail shows the last message's text rather than an action count.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.extension.formateTimestampForDate
import com.quanono.ftalk.model.ModelChatMain

/**
 * The conversations: name, last message and its date; a click hands the conversation.
 */
class ListChatMainAdapter(
    private val context: Context,
    private val conversations: MutableList<ModelChatMain>
) : RecyclerView.Adapter<ItemHomeViewHolder>() {

    private var onClick: ((ModelChatMain) -> Unit)? = null

    fun setOnClickListener(listener: (ModelChatMain) -> Unit) {
        onClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHomeViewHolder =
        ItemHomeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home, parent, false))

    override fun getItemCount(): Int = conversations.size

    override fun onBindViewHolder(holder: ItemHomeViewHolder, position: Int) {
        val conversation = conversations[position]
        holder.title.text = conversation.nome
        holder.detail.text = conversation.ultimaMensagem
        holder.date.text = formateTimestampForDate(conversation.dataUltimaMensagem)
        // The listener is read at click time, so it may be set after rows are bound; until then
        // clicks do nothing.
        holder.itemView.setOnClickListener { onClick?.invoke(conversation) }
    }
}
