/*
 * Builds the POST that opens a work-day trip at Jornada/iniciar and parses the answer into a
 * ModelWorkDay. The body carries vehicleId, driverId, doisMotoristas, the timestamp, latitude and
 * longitude as strings, the timezone and the assistant ids.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts a work-day trip; the server answers with the trip in progress. Null values are left out
 * of the body.
 */
class RequestPostStartWorkDay(
    val vehicleId: Int?,
    val driverId: Int?,
    val doisMotoristas: Boolean?,
    val timestamp: Long,
    val latitude: String?,
    val longitude: String?,
    val timezone: String,
    val assistentIds: List<Int>
) : ModelRequest(RequestType.WORK_DAY_START_TRIP, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * Gson maps the whole answer object onto ModelWorkDay, matching fields by name.
         */
        fun responseRequest(response: JSONObject?): ModelWorkDay =
            Gson().fromJson(response.toString(), ModelWorkDay::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/iniciar")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * assistentIds is always sent, as an array that is empty for an empty list, e.g. [] or [5,9];
     * timestamp and timezone are non-null, so they are always present too.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("idVeiculo", vehicleId)
        .put("idMotorista", driverId)
        .put("doisMotoristas", doisMotoristas)
        .put("data", timestamp)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("timezone", timezone)
        .put("ajudantes", JSONArray(assistentIds))
        .toJsonBody()
}
