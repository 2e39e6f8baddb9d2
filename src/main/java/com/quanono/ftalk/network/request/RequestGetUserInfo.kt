/*
 * Reads the user's profile with a GET to Usuario/info and maps it onto ModelUser.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelUser
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetUserInfo : ModelRequest(RequestType.USER_INFO, RequestMethod.GET), RequestServices {

    companion object {
        /**
         * Gson fills ModelUser by field name, so the JSON keys must be id, nome, hash,
         * foto_usuario and scope_name; each scope_name item becomes a ModelScope.
         */
        fun responseRequest(response: JSONObject?): ModelUser? =
            Gson().fromJson(response.toString(), ModelUser::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Usuario/info")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
