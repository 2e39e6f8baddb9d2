/*
 * Builds the POST that sends one chat message to Conversa/mensagem and parses the server's reply
 * into a ModelResponseRequestSendMessage. The body carries the conversation id, the client
 * timestamp, tipo and the text, and optionally base64 content with its mime type.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelResponseRequestSendMessage
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestPostSendMessageChat(
    val idConversa: String,
    val timestamp: String,
    val tipo: String,
    val mensagem: String,
    val base64: String?,
    val mimeType: String?
) : ModelRequest(RequestType.CHAT_SEND_MESSAGE, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * timestampGerado is the timestamp sent; image is the stored photo's url (null for a text).
         */
        fun responseRequest(response: JSONObject?): ModelResponseRequestSendMessage? =
            Gson().fromJson(response.toString(), ModelResponseRequestSendMessage::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/mensagem")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * When base64 or mimeType is null, put leaves that key out of the body, e.g. with both null
     * the body has only idConversa, timestamp, tipo and mensagem.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("idConversa", idConversa)
        .put("timestamp", timestamp)
        .put("tipo", tipo)
        .put("mensagem", mensagem)
        .put("base64", base64)
        .put("mimeType", mimeType)
        .toJsonBody()
}
