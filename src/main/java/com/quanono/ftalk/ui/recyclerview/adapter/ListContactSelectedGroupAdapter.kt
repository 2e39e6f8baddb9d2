/*
 * Shows contacts as item_contact_tile tiles with photo and name, and reports taps through one
 * callback. The class is open so a subclass can reuse the same inflation and binding for another
 * list.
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
 * Contacts as tiles: photo and name.
 */
open class ListContactSelectedGroupAdapter(
    private val context: Context,
    private val contacts: MutableList<ModelContact>
) : RecyclerView.Adapter<ListContactSelectedGroupAdapter.ViewHolder>() {

    /**
     * Read only when a tile is tapped, so it may be set after binding; while it is null, taps are
     * ignored.
     */
    private var onClick: ((ModelContact) -> Unit)? = null

    fun setOnClickListener(listener: (ModelContact) -> Unit) {
        onClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact_tile, parent, false))

    /**
     * Counts the caller's list directly, so the caller must notify after changing it.
     */
    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]

        holder.name.text = contact.nome
        // The grey placeholder shows until Picasso delivers foto.
        Picasso.get().load(contact.foto).placeholder(R.drawable.ic_contact_default_grey).into(holder.photo)
        holder.itemView.setOnClickListener { onClick?.invoke(contact) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.itemContactTilePhoto)
        val name: TextView = view.findViewById(R.id.itemContactTileName)
    }
}
