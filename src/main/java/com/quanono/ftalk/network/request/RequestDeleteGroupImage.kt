/*
 * Removes a group's photo with a DELETE to Conversa/grupo/foto, naming the group in the idConversa
 * query parameter.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestDeleteGroupImage(
    val groupId: String
) : ModelRequest(RequestType.CHAT_GROUP_DELETE_PHOTO, RequestMethod.DELETE), RequestServices {

    /**
     * responseRequest returns the constant true for any JSON passed in, null included.
     */
    companion object {
        /**
         * The answer is empty: there is nothing to read.
         */
        fun responseRequest(response: JSONObject?): Any = true
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    /**
     * addQueryParameter percent-encodes groupId, so characters that are special in a URL reach the
     * server escaped.
     */
    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/grupo/foto")
        .addQueryParameter("idConversa", groupId)
        .build()

    /**
     * The group id travels only in the URL; the executor supplies an empty JSON body.
     */
    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
