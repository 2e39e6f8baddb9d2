/*
 * Shows vehicles as description and plate rows, narrowed by the text given to filterItens.
 * getItemCount and onBindViewHolder both read vehiclesFiltered, which rebuilds the filtered list
 * from vehicles on every access. A position therefore always refers to the filtered order.
 */
package com.quanono.ftalk.ui.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelVehicles

/**
 * The vehicles, those whose description or plate holds the text of filterItens.
 */
class ListVehicleWorkDayAdapter(
    private val context: Context,
    private val vehicles: MutableList<ModelVehicles>
) : RecyclerView.Adapter<ListVehicleWorkDayAdapter.ViewHolder>() {

    private var onClick: ((ModelVehicles) -> Unit)? = null
    /**
     * Starts empty, and an empty text is contained in any string. So every vehicle shows, except
     * one whose descricao and placa are both null.
     */
    private var textFilter = ""

    // Read from vehicles on each use, so a list refilled by the screen is filtered as well
    private val vehiclesFiltered: List<ModelVehicles>
        get() = vehicles.filter {
            // The match ignores case: a filter of abc keeps a plate ABC1234.
            it.descricao?.contains(textFilter, true) == true || it.placa?.contains(textFilter, true) == true
        }

    fun setOnClickListener(listener: (ModelVehicles) -> Unit) {
        onClick = listener
    }

    fun filterItens(text: String) {
        textFilter = text
        // Any position may shift when the filter changes, so the whole list is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_vehicle, parent, false))

    override fun getItemCount(): Int = vehiclesFiltered.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vehicle = vehiclesFiltered[position]
        holder.descricao.text = vehicle.descricao
        holder.placa.text = vehicle.placa
        holder.itemView.setOnClickListener { onClick?.invoke(vehicle) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val descricao: TextView = view.findViewById(R.id.itemVehicleDescricao)
        val placa: TextView = view.findViewById(R.id.itemVehiclePlaca)
    }
}
