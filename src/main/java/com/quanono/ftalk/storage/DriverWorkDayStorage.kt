package com.quanono.ftalk.storage

import android.content.Context

/**
 * The second driver of the work-day trip in progress.
 */
class DriverWorkDayStorage(context: Context) : BaseStorage(context) {

    fun saveDrivers(driverId: Int?) = save(KEY_DRIVERS, driverId)

    fun deleteDrivers() = delete(KEY_DRIVERS)

    companion object {
        private const val KEY_DRIVERS = "workDayDrivers"
    }
}
