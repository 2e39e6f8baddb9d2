/*
 * Keeps the ANTT timeline as one JSON list of trips and adds actions to a stored trip by reading,
 * changing and rewriting the whole list.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelANTT
import com.quanono.ftalk.model.ModelActionANTT
import com.google.gson.reflect.TypeToken

class TimelineAnttStorage(context: Context) : BaseStorage(context) {

    fun getTimeline(): List<ModelANTT> =
        read(KEY_TIMELINE, object : TypeToken<List<ModelANTT>>() {}.type) ?: listOf()

    fun saveTimeline(timeline: List<ModelANTT>) = save(KEY_TIMELINE, timeline)

    /**
     * Adds the action to its trip; with currentTime it is the newest and goes first, else last.
     */
    fun addActionInTripTimeline(tripId: Int, action: ModelActionANTT, currentTime: Boolean) {
        val timeline = getTimeline()
        // An unknown tripId leaves the storage as it was. With acoes [B, A], currentTime true
        // gives [C, B, A] and false gives [B, A, C].
        timeline.firstOrNull { it.id == tripId }?.let { trip ->
            val actions = trip.acoes ?: mutableListOf()
            if (currentTime) actions.add(0, action) else actions.add(action)
            trip.acoes = actions
            saveTimeline(timeline)
        }
    }

    companion object {
        private const val KEY_TIMELINE = "timelineAntt"
    }
}
