/*
 * Builds the POST that adds contacts to a group chat and reads the server's answer back into
 * contacts. getUrl and getParams each rebuild their value through parseParamsFromUrl and
 * parseParams, and responseRequest turns the answer's list array into ModelContact objects.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds these contacts to the group; the answer's "list" holds the participants now.
 */
class RequestPostGroupAddParticipant(
    val groupId: String,
    val contactIds: List<Int>
) : ModelRequest(RequestType.CHAT_GROUP_ADD_PARTICIPANT, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * With a null response the string handed to Gson is "null", so the result is null; an
         * answer without "list" makes getJSONArray throw JSONException.
         */
        fun responseRequest(response: JSONObject?): List<ModelContact>? = Gson().fromJson(
            response?.getJSONArray("list").toString(),
            object : TypeToken<List<ModelContact>>() {}.type
        )
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Conversa/grupo/participantes")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * contactIds [3, 7] become "participantes":[3,7] next to the group id.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("idConversa", groupId)
        .put("participantes", JSONArray(contactIds))
        .toJsonBody()
}
