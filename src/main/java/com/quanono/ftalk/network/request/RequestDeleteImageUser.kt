/*
 * Deletes the profile photo with a DELETE to Usuario/foto; the URL carries no user id or query.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody

class RequestDeleteImageUser : ModelRequest(RequestType.USER_DELETE_IMAGE_PROFILE, RequestMethod.DELETE), RequestServices {

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Usuario/foto")
        .build()

    /**
     * With null params, the executor still sends an empty JSON object as the body.
     */
    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
