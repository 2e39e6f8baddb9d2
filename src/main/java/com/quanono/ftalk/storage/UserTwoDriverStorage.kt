/*
 * Holds at most one second ModelDriver under its own key; hasUserTwoDriver reads and parses the
 * stored JSON to answer, so it is false before any save or after deleteUserTwoDriver.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelDriver

class UserTwoDriverStorage(context: Context) : BaseStorage(context) {

    fun hasUserTwoDriver(): Boolean = getUserTwoDriver() != null

    fun getUserTwoDriver(): ModelDriver? = read(KEY_DRIVER, ModelDriver::class.java)

    fun saveUserTwoDriver(driver: ModelDriver) = save(KEY_DRIVER, driver)

    fun deleteUserTwoDriver() = delete(KEY_DRIVER)

    companion object {
        private const val KEY_DRIVER = "userTwoDriver"
    }
}
