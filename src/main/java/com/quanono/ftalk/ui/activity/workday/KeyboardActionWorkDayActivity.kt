/*
 * Shows a three-column grid of work-day action tiles and records the tapped action for the trip in
 * progress, then closes. The tiles come from FactoryIconActionWorkDay, and the action stored by
 * TripWorkDayStorage is passed in as the marked one. A tap queues a request in
 * RequestPendingStorage and appends a ModelActionWorkDay to the trip's timeline, both with one
 * timestamp. Id -1 ends the trip and clears the trip-in-progress, driver and work-day storages.
 * Any other id is saved as the new marked action. A stored trip in progress must exist when a tile
 * is tapped.
 */
package com.quanono.ftalk.ui.activity.workday

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.factory.FactoryIconActionWorkDay
import com.quanono.ftalk.model.ModelActionWorkDay
import com.quanono.ftalk.network.request.RequestPostActionWorkDay
import com.quanono.ftalk.network.request.RequestPostEndWorkDay
import com.quanono.ftalk.storage.DriverWorkDayStorage
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TimelineWorkDayStorage
import com.quanono.ftalk.storage.TripInProgressWorkDayStorage
import com.quanono.ftalk.storage.TripWorkDayStorage
import com.quanono.ftalk.ui.recyclerview.adapter.ListAnttActionAdapter
import com.quanono.ftalk.ui.recyclerview.decoration.RecyclerGridSpacingItemDecoration
import com.quanono.ftalk.utils.currentTimestamp

/**
 * The action keyboard of the work-day trip in progress, on the ANTT keyboard's layout. The action
 * in course is marked; each action is kept as a pending request and in the timeline.
 */
class KeyboardActionWorkDayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_action_antt)

        setupListActions()
        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.keyboardActionAnttToolbar))

        supportActionBar?.setTitle(getString(R.string.viagemAndamento))
        // The subtitle is the placa of the stored trip in progress; with no trip stored it is null
        // and no subtitle shows.
        supportActionBar?.setSubtitle(TripInProgressWorkDayStorage(this).getWorkDayTripInProgress()?.placa)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListActions() {
        // The third argument is the stored action id, which the adapter highlights as the action
        // in course.
        val listAdapter = ListAnttActionAdapter(
            this,
            FactoryIconActionWorkDay.getListActionWorkDay(this),
            TripWorkDayStorage(this).getWorkDayStorage()
        )
        listAdapter.setOnClickListener(::clickAction)

        val spanCount = 3
        // getDimension returns pixels as a float, which is truncated to Int for the decoration.
        val spacing = resources.getDimension(R.dimen.marginAnttAction)

        val listView = findViewById<RecyclerView>(R.id.keyboardActionAnttListView)
        listView.adapter = listAdapter
        listView.layoutManager = GridLayoutManager(this, spanCount)
        listView.addItemDecoration(RecyclerGridSpacingItemDecoration(spanCount, spacing.toInt(), true))
    }

    /**
     * id is the action id handed by the adapter's click, not a grid position.
     */
    private fun clickAction(id: Int) {
        val storageTripInProgress = TripInProgressWorkDayStorage(this)
        // The !! throws when no trip in progress is stored; WorkDayFragment opens this screen only
        // when it found one on resume.
        val trip = storageTripInProgress.getWorkDayTripInProgress()!!
        // One timestamp feeds both the request and the timeline entry, so they record the same
        // instant.
        val date = currentTimestamp

        // -1 ends the trip; any other id becomes the action in course
        if (id == -1) {
            // The end is stored as a pending request, not sent from this screen.
            RequestPendingStorage(this).addRequestList(RequestPostEndWorkDay(trip.id, date))
            TimelineWorkDayStorage(this)
                .addActionInTripTimeline(trip.id, ModelActionWorkDay(date, false, true, null))

            // Clearing the trip, its drivers and the marked action makes WorkDayFragment offer a
            // new trip on its next resume.
            storageTripInProgress.deleteWorkDayTripInProgress()
            DriverWorkDayStorage(this).deleteDrivers()
            TripWorkDayStorage(this).deleteWorkDayStorage()
        } else {
            RequestPendingStorage(this).addRequestList(RequestPostActionWorkDay(trip.id, date, id))
            TimelineWorkDayStorage(this)
                .addActionInTripTimeline(trip.id, ModelActionWorkDay(date, false, false, id))

            // The saved id comes back as the highlighted tile the next time this keyboard opens.
            TripWorkDayStorage(this).saveWorkDayStorage(id)
        }
        // Both branches close the screen once the action is stored.
        finish()
    }

    /**
     * Up closes the screen; the method returns false for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return false
    }
}
