/*
 * Holds at most one work-day trip in progress under a single key; each save replaces the last, and
 * the getter returns null once it is deleted or never saved.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelWorkDay

class TripInProgressWorkDayStorage(context: Context) : BaseStorage(context) {

    fun getWorkDayTripInProgress(): ModelWorkDay? = read(KEY_TRIP, ModelWorkDay::class.java)

    fun saveWorkDayTripInProgress(trip: ModelWorkDay) = save(KEY_TRIP, trip)

    fun deleteWorkDayTripInProgress() = delete(KEY_TRIP)

    companion object {
        private const val KEY_TRIP = "workDayTripInProgress"
    }
}
