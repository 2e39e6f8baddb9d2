/*
 * Builds the POST that creates a group chat at Conversa/grupo from a list of contact ids, a name
 * and an optional base64 photo, and parses the answer into the ModelChatMain of the new
 * conversation through Gson.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates a group with these contacts; the answer is the new group's conversation.
 */
class RequestPostStartGroup(
    val contactIds: List<Int>,
    val name: String,
    val imageBase64: String?
) : ModelRequest(RequestType.CHAT_START_GROUP, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * A null response becomes the string "null", which Gson turns into a null result rather
         * than an exception.
         */
        fun responseRequest(response: JSONObject?): ModelChatMain? =
            Gson().fromJson(response.toString(), ModelChatMain::class.java)
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/grupo")
        .build()

    /**
     * Delegates to parseParams, where contactIds such as [3, 7] become the array
     * "participantes":[3,7].
     */
    override fun getParams(): RequestBody? = parseParams()

    // put with a null value leaves "imagem" out of the body
    override fun parseParams(): RequestBody? = JSONObject()
        .put("participantes", JSONArray(contactIds))
        .put("nome", name)
        .put("imagem", imageBase64)
        .toJsonBody()
}
