/*
 * Requests the work-day trip timeline from Jornada/viagens with a GET and parses the list array of
 * the reply into ModelWorkDay items. getUrl defers to parseParamsFromUrl, and no body is sent.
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

class RequestGetTimelineWorkDay : ModelRequest(RequestType.WORK_DAY_TIMELINE, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): List<ModelWorkDay> {
            // Only the list array is read, so other top-level fields of the reply are ignored, and
            // getJSONArray throws if list is missing.
            val responseAsString = response?.getJSONArray("list").toString()
            return Gson().fromJson(
                responseAsString,
                object : TypeToken<List<ModelWorkDay>>() {}.type
            )
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/viagens")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null

}
