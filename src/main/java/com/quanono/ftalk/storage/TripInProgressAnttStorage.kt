/*
 * Holds at most one ANTT trip in progress under a single key; each save replaces it, and
 * getTripInProgress returns null after deleteTripInProgress.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelANTT

class TripInProgressAnttStorage(context: Context) : BaseStorage(context) {

    fun getTripInProgress(): ModelANTT? = read(KEY_TRIP, ModelANTT::class.java)

    fun saveNewTripInProgress(trip: ModelANTT) = save(KEY_TRIP, trip)

    fun deleteTripInProgress() = delete(KEY_TRIP)

    companion object {
        private const val KEY_TRIP = "anttTripInProgress"
    }
}
