package com.quanono.ftalk.storage

import android.content.Context

/**
 * The id of the work-day action in course on the trip in progress.
 */
class TripWorkDayStorage(context: Context) : BaseStorage(context) {

    fun saveWorkDayStorage(actionId: Int) = save(KEY_ACTION, actionId)

    fun getWorkDayStorage(): Int? = read(KEY_ACTION, Int::class.java)

    fun deleteWorkDayStorage() = delete(KEY_ACTION)

    companion object {
        private const val KEY_ACTION = "workDayAction"
    }
}
