/*
 * Builds the POST that uploads a group photo as base64 text, with the conversation id, to BASE_URL
 * plus Conversa/grupo/foto; responseRequest reads the stored photo's url from the answer.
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
 * Sends the group's new photo; the answer carries its url.
 */
class RequestPostImageGroup(
    val imageBase64: String,
    val groupId: String
) : ModelRequest(RequestType.CHAT_GROUP_ALTER_PHOTO, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * Null for a null response; an answer without "url" makes getString throw JSONException.
         */
        fun responseRequest(response: JSONObject?): String? = response?.getString("url")
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/grupo/foto")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * The whole image travels inside the JSON body as one string.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("idConversa", groupId)
        .put("imagem", imageBase64)
        .toJsonBody()
}
