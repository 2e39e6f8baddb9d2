/*
 * Reads trips from the list that AnttFragment shares with it and refills before calling
 * notifyDataSetChanged. Rows use the item_home layout through ItemHomeViewHolder.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.extension.formateTimestampForDate
import com.quanono.ftalk.model.ModelANTT

/**
 * The ANTT trips: vehicle, number of actions and start date.
 */
class ListAnttTimelineAdapter(
    private val context: Context,
    private val trips: MutableList<ModelANTT>
) : RecyclerView.Adapter<ItemHomeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHomeViewHolder =
        ItemHomeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home, parent, false))

    override fun getItemCount(): Int = trips.size

    override fun onBindViewHolder(holder: ItemHomeViewHolder, position: Int) {
        val trip = trips[position]
        holder.title.text = trip.vehicle
        // A trip with a null action list is shown as having zero actions.
        holder.showActions(trip.acoes?.size ?: 0)
        holder.date.text = formateTimestampForDate(trip.dataInicio)
    }
}
