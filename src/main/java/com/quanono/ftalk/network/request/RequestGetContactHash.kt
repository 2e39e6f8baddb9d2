/*
 * Looks up a user by hash with a GET to Contato/hash and maps the whole answer onto one
 * ModelChatMain.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The user with this hash, as a conversation with them.
 */
class RequestGetContactHash(
    val hash: String
) : ModelRequest(RequestType.CONTACT_FROM_HASH, RequestMethod.GET), RequestServices {

    companion object {
        /**
         * The answer object itself is the conversation, not a nested field; fields Gson does not
         * find stay null, or zero for numbers, so a missing tipo stays 0.
         */
        fun responseRequest(response: JSONObject?): ModelChatMain? =
            Gson().fromJson(response.toString(), ModelChatMain::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Contato/hash")
        .addQueryParameter("hash", hash)
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
