/*
 * Asks Antt/viagemAndamento for the trip currently in progress and maps the whole reply object
 * onto one ModelANTT. No parameters or body are sent, and the result type is nullable.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelANTT
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetTripInProgress : ModelRequest(RequestType.ANTT_TRIP_IN_PROGRESS, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelANTT? {
            // Unlike the timeline request, the entire object is parsed, not a nested list; a null
            // response becomes the text "null", which Gson turns into a null result.
            val responseAsString = response.toString()
            return Gson().fromJson(
                responseAsString,
                object : TypeToken<ModelANTT>() {}.type
            )
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Antt/viagemAndamento")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
