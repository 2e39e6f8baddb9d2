/*
 * Fetches one page of a conversation's messages with a GET and prepares the parsed
 * ModelResponseChat for display. The URL carries the conversation id, a fixed page size and the
 * caller's offset, and the reply is parsed by Gson, given date labels and reversed in place before
 * being returned.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.formateTimestampForDate
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelResponseChat
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetMessagesConversations(
        val idConversa: String,
        val offset: String
): ModelRequest(RequestType.CHAT_MESSAGES_CONVERSATION, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelResponseChat {
            val responseChat: ModelResponseChat = Gson().fromJson(
                    response.toString(),
                    object : TypeToken<ModelResponseChat>() {}.type)

            // Only messages with a non-null data timestamp get a dataLabel; the others keep
            // whatever Gson left there.
            for(mensagem in responseChat.mensagens){
                if(mensagem.data!=null){
                    mensagem.dataLabel = formateTimestampForDate(mensagem.data)
                }
            }

            // Reverses the parsed list in place, so a reply ordered [m3, m2, m1] is returned as
            // [m1, m2, m3]; labelling first does not affect this.
            responseChat.mensagens.reverse()
            return responseChat
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl =
        BASE_URL.newBuilder()
            .addPathSegments("Conversa/mensagens")
            .addQueryParameter("id", idConversa)
            .addQueryParameter("limit", "50")
            .addQueryParameter("offset", this.offset)
            .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
