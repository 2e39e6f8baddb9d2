/*
 * Sends a contact id to Conversa/iniciar with a GET and parses the reply into a ModelChatMain. The
 * contact id is the only input and is placed in the query string, while both body methods return
 * null.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetStartConversation(
        val idContato: Int
):ModelRequest(RequestType.CHAT_START_CONVERSATION, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelChatMain =
                Gson().fromJson(
                        response.toString(),
                        object : TypeToken<ModelChatMain>() {}.type
                )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
                .addPathSegments("Conversa/iniciar")
                .addEncodedQueryParameter("idContato", this.idContato.toString())
                .build()
    }

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
