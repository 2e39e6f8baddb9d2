package com.quanono.ftalk.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.storage.TimelineWorkDayStorage
import com.quanono.ftalk.storage.TripInProgressWorkDayStorage
import com.quanono.ftalk.ui.activity.workday.CreateTripWorkDayActivity
import com.quanono.ftalk.ui.activity.workday.KeyboardActionWorkDayActivity
import com.quanono.ftalk.ui.recyclerview.adapter.ListWorkDayTimelineAdapter

/**
 * The stored work-day trips, filtered by the searched placa, and a button that starts a trip or,
 * while one is in progress, opens its action keyboard. Refresh and search may come before the
 * view exists.
 */
class WorkDayFragment : Fragment() {

    private val listWorkDay: MutableList<ModelWorkDay> = mutableListOf()
    private var adapterList: ListWorkDayTimelineAdapter? = null
    private var textSearch = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_work_day, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapterList = ListWorkDayTimelineAdapter(view.context, listWorkDay)
        view.findViewById<RecyclerView>(R.id.workDayFragmentList).adapter = adapterList
        setListWorkDay()
    }

    // A trip may have started or ended on another screen, so the button is set again when shown.
    override fun onResume() {
        super.onResume()
        val tripInProgress = TripInProgressWorkDayStorage(requireContext()).getWorkDayTripInProgress()
        view?.findViewById<Button>(R.id.workDayFragmentButton)?.apply {
            text = getString(if (tripInProgress != null) R.string.viagemAndamento else R.string.novaViagem)
            setOnClickListener {
                val screen = if (tripInProgress != null) KeyboardActionWorkDayActivity::class.java
                else CreateTripWorkDayActivity::class.java
                startActivity(Intent(context, screen))
            }
        }
    }

    fun setListWorkDay() {
        val context = context ?: return
        listWorkDay.clear()
        listWorkDay.addAll(
            TimelineWorkDayStorage(context).getTimeLineWorkDay().filter { it.placa.orEmpty().contains(textSearch, true) }
        )
        adapterList?.notifyDataSetChanged()
    }

    fun searchText(text: String) {
        textSearch = text
        setListWorkDay()
    }
}
