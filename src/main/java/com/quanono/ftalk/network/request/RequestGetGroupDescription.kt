/*
 * Describes a GET call that asks the server for a group's description image by conversation id and
 * turns the JSON reply into a ModelGroupDescriptionPhoto. getUrl delegates to parseParamsFromUrl,
 * which appends the path and the idGrupo query value to BASE_URL, and both body methods return
 * null, so only the URL carries data.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelGroupDescriptionPhoto
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetGroupDescription(private val idConversation: String): ModelRequest(RequestType.CHAT_GET_DESCRIPTION_IMAGE, RequestMethod.GET), RequestServices {

    companion object {
        fun responseRequest(response: JSONObject?): ModelGroupDescriptionPhoto = Gson().fromJson(
            response.toString(),
            object : TypeToken<ModelGroupDescriptionPhoto>() {}.type
        )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl {
        // newBuilder copies BASE_URL, so adding the path segments and idGrupo never alters the
        // shared base, and addQueryParameter percent-encodes the id.
        return BASE_URL.newBuilder()
            .addPathSegments("Conversa/nomeGrupo")
            .addQueryParameter("idGrupo", idConversation)
            .build()
    }

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
