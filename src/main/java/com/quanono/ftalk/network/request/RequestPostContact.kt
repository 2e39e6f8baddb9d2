/*
 * POSTs the hash in a JSON body to Contato, the same path used to list and delete contacts.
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
 * Adds the user with this hash to the contacts.
 */
class RequestPostContact(
    val hash: String
) : ModelRequest(RequestType.CONTACT_NEW, RequestMethod.POST), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Contato")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    /**
     * The hash goes into the body exactly as given, so any prefix the caller includes is sent
     * unchanged.
     */
    override fun parseParams(): RequestBody? = JSONObject()
        .put("hash", hash)
        .toJsonBody()
}
