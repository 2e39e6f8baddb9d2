/*
 * Shows a three-column grid of action buttons for the trip in progress and records the action the
 * user taps. Every tap goes to clickAction, which stores a pending request in
 * RequestPendingStorage and adds an entry to that trip's timeline in TimelineAnttStorage, then
 * closes the screen. The id -1 ends the trip and also deletes it from TripInProgressAnttStorage.
 * The toolbar subtitle shows the stored trip's vehicle, and requests on the shared
 * applicationQueueRequest are cancelled whenever the activity pauses.
 */
package com.quanono.ftalk.ui.activity.antt

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.factory.FactoryIconActionAntt
import com.quanono.ftalk.model.ModelActionANTT
import com.quanono.ftalk.network.request.RequestPostEndTripAntt
import com.quanono.ftalk.network.request.RequestPostSendStopTripAntt
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TimelineAnttStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.ui.recyclerview.adapter.ListAnttActionAdapter
import com.quanono.ftalk.ui.recyclerview.decoration.RecyclerGridSpacingItemDecoration
import com.quanono.ftalk.utils.currentTimestamp

class KeyboardActionAnttActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard_action_antt)

        setupListActions()
        setupToolbar()
    }

    private fun setupToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.keyboardActionAnttToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(getString(R.string.viagemAndamento))
        // When no trip is stored, the safe call passes null, so no subtitle is set.
        supportActionBar?.setSubtitle(TripInProgressAnttStorage(this).getTripInProgress()?.vehicle)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListActions() {

        // Buttons come from FactoryIconActionAntt, and the adapter hands clickAction an Int id for
        // each tapped item.
        val listAdapter = ListAnttActionAdapter(
            this,
            FactoryIconActionAntt.getListActionAntt(this)
        )

        listAdapter.setOnClickListener(::clickAction)

        val spanCount = 3
        // getDimension returns pixels as a Float, and toInt() truncates it for the decoration, so
        // 12.75px becomes 12.
        val spacing = resources.getDimension(R.dimen.marginAnttAction)
        val needEdgeSpacing = true
        val layoutManager = GridLayoutManager(this, spanCount)

        val listView = findViewById<RecyclerView>(R.id.keyboardActionAnttListView)
        listView.adapter = listAdapter
        listView.layoutManager = layoutManager
        listView.addItemDecoration(RecyclerGridSpacingItemDecoration(spanCount, spacing.toInt(), needEdgeSpacing))
    }

    private fun clickAction(id: Int) {
        val storageTripInProgress = TripInProgressAnttStorage(this)
        val storageRequestPending = RequestPendingStorage(this)
        val storageTimelineAntt = TimelineAnttStorage(this)

        // The trip is read once, and both branches require one to be stored, because the !! below
        // throws when none is.
        val tripInProgress = storageTripInProgress.getTripInProgress()

        // -1 marks the end of the trip; any other id is a stop action
        if (id == -1) {

            // The end request is stored as pending rather than sent from here.
            tripInProgress!!.let {
                storageRequestPending
                    .addRequestList(
                        RequestPostEndTripAntt(
                            tripId = it.id,
                            date = currentTimestamp
                        )
                    )

                // This entry uses the trip's idLog and differs from a stop entry only in its
                // fourth argument (true here) and in carrying no action id.
                storageTimelineAntt
                    .addActionInTripTimeline(
                        tripId = it.id,
                        action = ModelActionANTT(
                            it.idLog,
                            currentTimestamp,
                            false,
                            true,
                            null
                        ),
                        currentTime = true
                    )

                // Only the end action removes the stored trip; a stop leaves it in place so that
                // later actions can still find it.
                storageTripInProgress.deleteTripInProgress()

                finish()
            }

        } else {

            tripInProgress!!.let {

                // A stop records the tapped id as actionId in the pending request, and the
                // timeline entry below records the same id.
                storageRequestPending
                    .addRequestList(
                        RequestPostSendStopTripAntt(
                            tripId = it.id,
                            date = currentTimestamp,
                            actionId = id
                        )
                    )

                storageTimelineAntt
                    .addActionInTripTimeline(
                        tripId = it.id,
                        action = ModelActionANTT(
                            it.idLog,
                            currentTimestamp,
                            false,
                            false,
                            id
                        ),
                        currentTime = true
                    )

                finish()
            }
        }
    }

    /**
     * Only the Up/home arrow is handled, and it simply closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return false
    }

    override fun onPause() {
        super.onPause()
        // Requests on the shared application queue are cancelled every time this screen leaves the
        // foreground.
        applicationQueueRequest?.cancelRequests()
    }
}
