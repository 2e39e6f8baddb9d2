/*
 * Deletes one contact with a DELETE to Contato, naming it in the idContato query parameter.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody

class RequestDeleteContact(
    val contactId: Int
) : ModelRequest(RequestType.CONTACT_DELETE, RequestMethod.DELETE), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Contato")
        .addQueryParameter("idContato", contactId.toString())
        .build()

    /**
     * With null params, ExecutionerRequest sends an empty JSON object as the DELETE body.
     */
    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
