/*
 * Builds its DELETE by borrowing a RequestPostGroupAddParticipant for the same group and contacts,
 * so the add and delete requests always share the same path and body.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Removes these contacts from the group: the path, body and answer of adding them, as a DELETE.
 */
class RequestDeleteParticipantGroup(
    val contactIds: List<Int>,
    val groupId: String
) : ModelRequest(RequestType.CHAT_GROUP_DELETE_PARTICIPANT, RequestMethod.DELETE), RequestServices {

    companion object {
        /**
         * Parsing is the add request's own, so both requests return the contact list in the same
         * way.
         */
        fun responseRequest(response: JSONObject?): List<ModelContact>? =
            RequestPostGroupAddParticipant.responseRequest(response)
    }

    /**
     * Creates a new instance on each call; the argument order here is groupId first, the reverse
     * of this class's constructor.
     */
    private fun addParticipant() = RequestPostGroupAddParticipant(groupId, contactIds)

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = addParticipant().parseParamsFromUrl()

    override fun getParams(): RequestBody? = parseParams()

    override fun parseParams(): RequestBody? = addParticipant().parseParams()
}
