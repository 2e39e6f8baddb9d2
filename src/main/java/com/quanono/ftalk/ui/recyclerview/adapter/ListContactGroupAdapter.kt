/*
 * Lists contacts with a checkbox for choosing group members. The box state is worked out on every
 * bind from two lists the caller owns, and this adapter only reads them. For a box to follow a
 * tap, the click callback must change contactsSelected and then notify.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelContact
import com.squareup.picasso.Picasso

/**
 * The contacts to pick for a group. contactsSelected are the ones picked; paramsSelected are
 * already in the group: they show as picked and a click on them does nothing.
 */
class ListContactGroupAdapter(
    private val context: Context,
    private val contacts: MutableList<ModelContact>,
    private val contactsSelected: MutableList<ModelContact>,
    private val paramsSelected: MutableList<ModelContact>
) : RecyclerView.Adapter<ListContactGroupAdapter.ViewHolder>() {

    /**
     * Null until setOnClickListener runs; until then taps on selectable rows are ignored.
     */
    private var onClick: ((ModelContact) -> Unit)? = null

    fun setOnClickListener(listener: (ModelContact) -> Unit) {
        onClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact_group, parent, false))

    override fun getItemCount(): Int = contacts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]
        // Participants come from the server, so they are matched by id
        val participant = paramsSelected.any { it.id == contact.id }

        holder.name.text = contact.nome
        holder.description.text = contact.descricao
        // contactsSelected is matched with ModelContact's equals, not by id. A participant's box
        // is checked whatever contactsSelected holds.
        holder.selected.isChecked = participant || contactsSelected.contains(contact)
        // ic_contact_default_grey shows until Picasso delivers foto.
        Picasso.get().load(contact.foto).placeholder(R.drawable.ic_contact_default_grey).into(holder.photo)
        // participant is captured at bind time, so a row already in the group swallows the tap and
        // cannot be unpicked here.
        holder.itemView.setOnClickListener {
            if (!participant) onClick?.invoke(contact)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.itemContactGroupPhoto)
        val name: TextView = view.findViewById(R.id.itemContactGroupName)
        val description: TextView = view.findViewById(R.id.itemContactGroupDescription)
        val selected: CheckBox = view.findViewById(R.id.itemContactGroupSelected)
    }
}
