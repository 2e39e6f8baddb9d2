/*
 * Builds the POST that logs a second driver in at Jornada/segundoMotorista with a user name and
 * password in the JSON body, and parses the answer into a ModelDriver.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelDriver
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Logs the second driver of a work-day trip in; the server answers with that driver.
 */
class RequestPostTwoDriverWorkDay(
    val usuario: String,
    val password: String
) : ModelRequest(RequestType.WORK_DAY_TWO_DRIVER, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * Gson fills ModelDriver from the whole answer object;
         * UserTwoDriverStorage.saveUserTwoDriver takes a ModelDriver of this type.
         */
        fun responseRequest(response: JSONObject?): ModelDriver =
            Gson().fromJson(response.toString(), ModelDriver::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Jornada/segundoMotorista")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * Both credentials go as fields of the JSON body; the URL carries no query.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("usuario", usuario)
        .put("password", password)
        .toJsonBody()
}
