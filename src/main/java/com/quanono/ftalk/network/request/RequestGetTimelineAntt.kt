/*
 * Loads the ANTT timeline with a plain GET to the Antt path and turns the reply into a list of
 * ModelANTT. Only the array under the list key is parsed.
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

class RequestGetTimelineAntt: ModelRequest(RequestType.ANTT_TIMELINE, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): List<ModelANTT> {
            // getJSONArray throws a JSONException when list is absent or not an array; the
            // TypeToken keeps the ModelANTT element type so Gson builds typed items rather than
            // maps.
            val responseAsString = response?.getJSONArray("list").toString()
            return Gson().fromJson(
                responseAsString,
                object : TypeToken<List<ModelANTT>>() {}.type
            )
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Antt")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
