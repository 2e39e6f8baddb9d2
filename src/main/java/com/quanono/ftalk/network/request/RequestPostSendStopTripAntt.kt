package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Records a stop of the ANTT trip. Sent only as a pending action, so its answer is never parsed.
 */
class RequestPostSendStopTripAntt(
    val tripId: Int,
    val date: Long,
    val actionId: Int
) : ModelRequest(RequestType.ANTT_STOP_TRIP, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Antt/parada")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    override fun parseParams(): RequestBody? = JSONObject()
        .put("idViagem", tripId)
        .put("data", date)
        .put("idAcao", actionId)
        .toJsonBody()
}
