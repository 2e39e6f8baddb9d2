/*
 * Fetches work-day vehicles with a GET to Jornada/veiculos and parses the "list" array into
 * ModelVehicles.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelVehicles
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The vehicles a work-day trip may use, from the response's "list".
 */
class RequestGetVehiclesWorkDay : ModelRequest(RequestType.WORK_DAY_VEHICLES, RequestMethod.GET), RequestServices {

    companion object {
        /**
         * Unlike the other list requests, this one uses optJSONArray: a missing "list" gives null,
         * whose text is "null", and Gson then returns null, which the nullable return type allows.
         */
        fun responseRequest(response: JSONObject?): List<ModelVehicles>? = Gson().fromJson(
            response?.optJSONArray("list").toString(),
            object : TypeToken<List<ModelVehicles>>() {}.type
        )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/veiculos")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
