/*
 * Builds a GET request for a group's details, keyed by conversation id, and maps the reply to a
 * ModelGroupDetails through Gson. Each getUrl call rebuilds the URL from BASE_URL via
 * parseParamsFromUrl, and both body methods return null, so nothing is sent besides the query.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelGroupDetails
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetGroupInfo(val idConversation: String): ModelRequest(RequestType.CHAT_GROUP_INFO, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelGroupDetails = Gson().fromJson(
            response.toString(),
            object : TypeToken<ModelGroupDetails>() {}.type
        )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl {
        return BASE_URL.newBuilder()
            .addPathSegments("Conversa/dadosGrupo")
            .addQueryParameter("idConversa", idConversation)
            .build()
    }

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
