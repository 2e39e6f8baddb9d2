/*
 * Binds a caller-owned list of ModelContact into item_contact rows of name, description and photo,
 * where the photo is chosen from the row's id and foto. The screen registers click and long-click
 * callbacks through the two setters. Every bind attaches fresh row listeners that look the
 * callbacks up only when tapped, so a callback set after binding still applies.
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
import com.quanono.ftalk.model.ModelContact
import com.squareup.picasso.Picasso

/**
 * Shows the list it was given (the caller changes it and notifies). The fixed rows -1 (add
 * contact) and -2 (new group) have their own icons.
 */
class ListContactAdapter(
    private val list: MutableList<ModelContact>,
    private val context: Context
) : RecyclerView.Adapter<ListContactAdapter.ViewHolder>() {

    /**
     * Both callbacks stay null until their setter runs; a tap or long press before then does
     * nothing.
     */
    private var onClick: ((ModelContact) -> Unit)? = null
    private var onLongClick: ((ModelContact) -> Unit)? = null

    fun setOnClickListener(listener: (ModelContact) -> Unit) {
        onClick = listener
    }

    fun setOnlongClickListenet(listener: (ModelContact) -> Unit) {
        onLongClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = list[position]
        holder.nome.text = contact.nome
        holder.descricao.text = contact.descricao
        // The fixed ids are tested before foto, so those rows keep their icons even when a photo
        // is set. A contact with id 5 and a null foto gets the grey person icon.
        when {
            contact.id == -1 -> holder.foto.setImageResource(R.drawable.ic_add_contact)
            contact.id == -2 -> holder.foto.setImageResource(R.drawable.ic_add_group)
            contact.foto != null -> Picasso.get().load(contact.foto)
                .placeholder(R.drawable.ic_person_grey)
                .into(holder.foto)
            else -> holder.foto.setImageResource(R.drawable.ic_person_grey)
        }
        holder.itemView.setOnClickListener { onClick?.invoke(contact) }
        // Returning true consumes the long press, so no ordinary click follows it, even when no
        // callback is set.
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(contact)
            true
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val foto: ImageView = view.findViewById(R.id.itemContactFoto)
        val nome: TextView = view.findViewById(R.id.itemContactNome)
        val descricao: TextView = view.findViewById(R.id.itemContactDescricao)
    }
}
