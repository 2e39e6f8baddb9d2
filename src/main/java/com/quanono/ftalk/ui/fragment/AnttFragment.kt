package com.quanono.ftalk.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelANTT
import com.quanono.ftalk.storage.TimelineAnttStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.ui.activity.antt.KeyboardActionAnttActivity
import com.quanono.ftalk.ui.recyclerview.adapter.ListAnttTimelineAdapter

/**
 * The stored ANTT trips, filtered by the searched vehicle, and the way to the action keyboard
 * while a trip is in progress. Refresh and search may come before the view exists.
 */
class AnttFragment : Fragment() {

    private val listAntt: MutableList<ModelANTT> = mutableListOf()
    private var adapterList: ListAnttTimelineAdapter? = null
    private var textSearch = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_antt, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapterList = ListAnttTimelineAdapter(view.context, listAntt)
        view.findViewById<RecyclerView>(R.id.anttFragmentList).adapter = adapterList
        view.findViewById<View>(R.id.anttFragmentButtonAction).setOnClickListener {
            startActivity(Intent(context, KeyboardActionAnttActivity::class.java))
        }
        setListAntt()
    }

    // The keyboard may have ended the trip, so the button is checked again when shown.
    override fun onResume() {
        super.onResume()
        val tripInProgress = TripInProgressAnttStorage(requireContext()).getTripInProgress()
        view?.findViewById<View>(R.id.anttFragmentButtonAction)?.visibility =
            if (tripInProgress != null) View.VISIBLE else View.GONE
    }

    fun setListAntt() {
        val context = context ?: return
        listAntt.clear()
        listAntt.addAll(
            TimelineAnttStorage(context).getTimeline().filter { it.vehicle.orEmpty().contains(textSearch, true) }
        )
        adapterList?.notifyDataSetChanged()
    }

    fun searchText(text: String) {
        textSearch = text
        setListAntt()
    }
}
