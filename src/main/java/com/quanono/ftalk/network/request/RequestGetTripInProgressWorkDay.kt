/*
 * Fetches the work-day trip currently in progress from Jornada/emAndamento with a GET and parses
 * the whole reply into a single ModelWorkDay, or null. It follows the ANTT in-progress request,
 * differing only in path and model type.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetTripInProgressWorkDay : ModelRequest(RequestType.WORK_DAY_TRIP_IN_PROGRESS, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelWorkDay? {
            // A null response yields the string "null", which Gson maps to a null ModelWorkDay
            // instead of throwing.
            val responseAsString = response.toString()
            return Gson().fromJson(
                responseAsString,
                object : TypeToken<ModelWorkDay>() {}.type
            )
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/emAndamento")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
