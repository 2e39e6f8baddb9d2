/*
 * Builds the PUT that renames a group chat at Conversa/grupo/nome, sending the conversation id and
 * new name, and reads the name the server kept from the answer's "nome".
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Renames the group; the answer carries the new name.
 */
class RequestPutNameGroup(
    val name: String,
    val groupId: String
) : ModelRequest(RequestType.CHAT_GROUP_UPDATE_NAME, RequestMethod.PUT), RequestServices {

    companion object {
        /**
         * Null for a null response; an answer without "nome" makes getString throw JSONException.
         */
        fun responseRequest(response: JSONObject?): String? = response?.getString("nome")
    }

    /**
     * The URL takes no parameters; both values travel in the body.
     */
    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/grupo/nome")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    override fun parseParams(): RequestBody? = JSONObject()
        .put("idConversa", groupId)
        .put("nome", name)
        .toJsonBody()
}
