/*
 * Keeps the work-day timeline as one JSON list of trips, newest first, and updates it by reading,
 * changing and rewriting the whole list.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelActionWorkDay
import com.quanono.ftalk.model.ModelWorkDay
import com.google.gson.reflect.TypeToken

class TimelineWorkDayStorage(context: Context) : BaseStorage(context) {

    fun getTimeLineWorkDay(): List<ModelWorkDay> =
        read(KEY_TIMELINE, object : TypeToken<List<ModelWorkDay>>() {}.type) ?: listOf()

    fun saveTimeLineWorkDay(timeline: List<ModelWorkDay>) = save(KEY_TIMELINE, timeline)

    /**
     * Prepends, so a timeline [T2, T1] becomes [T3, T2, T1] after adding T3.
     */
    fun addItemTimeLineWorkDay(trip: ModelWorkDay) = saveTimeLineWorkDay(listOf(trip) + getTimeLineWorkDay())

    /**
     * Adds the action to its trip as the newest one.
     */
    fun addActionInTripTimeline(tripId: Int, action: ModelActionWorkDay) {
        val timeline = getTimeLineWorkDay()
        // An unknown tripId saves nothing; a trip with no acoes gets a new list holding just this
        // action.
        timeline.firstOrNull { it.id == tripId }?.let { trip ->
            trip.acoes = (trip.acoes ?: mutableListOf()).apply { add(0, action) }
            saveTimeLineWorkDay(timeline)
        }
    }

    companion object {
        private const val KEY_TIMELINE = "timelineWorkDay"
    }
}
