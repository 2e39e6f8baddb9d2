package com.quanono.ftalk.storage

import android.content.Context
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Keeps each value as JSON in the app's SharedPreferences. The Context is only used on access,
 * so a storage may be built before an Activity's onCreate.
 */
open class BaseStorage(private val context: Context) {

    private val preferences
        get() = context.getSharedPreferences("ftalk", Context.MODE_PRIVATE)

    protected fun save(key: String, value: Any?) {
        preferences.edit().putString(key, Gson().toJson(value)).apply()
    }

    protected fun <T> read(key: String, type: Type): T? =
        preferences.getString(key, null)?.let { Gson().fromJson<T>(it, type) }

    protected fun delete(key: String) {
        preferences.edit().remove(key).apply()
    }
}
