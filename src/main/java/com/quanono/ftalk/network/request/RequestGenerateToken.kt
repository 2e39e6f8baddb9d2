/*
 * Requests access and refresh tokens by POSTing the username and password as JSON to Token/gerar.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGenerateToken(
    val username: String,
    val password: String
) : ModelRequest(RequestType.AUTHENTICATION_GENERATE_TOKEN, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * Gson maps the answer's accessToken and refreshToken keys by name onto ModelToken; keys
         * it does not find stay null.
         */
        fun responseRequest(response: JSONObject?): Any =
            Gson().fromJson(response.toString(), ModelToken::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Token/gerar")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * The credentials travel in the JSON body rather than the URL, so they do not appear in the
     * query string.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("username", username)
        .put("password", password)
        .toJsonBody()
}
