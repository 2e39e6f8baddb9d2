/*
 * Fetches the assistants for a work-day trip with a GET to Jornada/ajudantes and parses the answer
 * with Gson.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelAssistent
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The assistants a work-day trip may take, from the response's "list".
 */
class RequestGetAssistentsWorkDay : ModelRequest(RequestType.WORK_DAY_ASSISTENTS, RequestMethod.GET), RequestServices {

    companion object {
        /**
         * getJSONArray throws JSONException when "list" is missing or is not an array; with a null
         * response, the safe call passes the text "null" to Gson. The anonymous TypeToken keeps
         * the element type, so Gson builds ModelAssistent objects rather than maps.
         */
        fun responseRequest(response: JSONObject?): List<ModelAssistent> = Gson().fromJson(
            response?.getJSONArray("list").toString(),
            object : TypeToken<List<ModelAssistent>>() {}.type
        )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/ajudantes")
        .build()

    /**
     * GET carries no body, so the params stay null.
     */
    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
