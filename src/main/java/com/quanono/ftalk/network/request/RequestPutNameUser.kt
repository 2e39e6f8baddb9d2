/*
 * Builds the PUT that sets the user's name at Usuario/nome, with the new name as the only field of
 * the JSON body; it has no responseRequest, so its answer is not parsed here.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestPutNameUser(
    val name: String
) : ModelRequest(RequestType.USER_ALTER_NAME, RequestMethod.PUT), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Usuario/nome")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    override fun parseParams(): RequestBody? = JSONObject()
        .put("nome", name)
        .toJsonBody()
}
