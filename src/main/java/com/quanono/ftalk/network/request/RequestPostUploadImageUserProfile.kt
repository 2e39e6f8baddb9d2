/*
 * Builds the POST that uploads the user's profile photo as base64 text to Usuario/foto, and reads
 * the stored photo's url from the answer.
 */
package com.quanono.ftalk.network.request

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestPostUploadImageUserProfile(
    val base64Image: String
) : ModelRequest(RequestType.USER_UPLOAD_IMAGE_PROFILE, RequestMethod.POST), RequestServices {

    companion object {
        /**
         * The new photo's url.
         */
        fun responseRequest(response: JSONObject?): Any = response!!.getString("url")
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Usuario/foto")
        .build()

    override fun getParams(): RequestBody? = parseParams()

    override fun parseParams(): RequestBody? = JSONObject()
        .put("imagem", base64Image)
        .toJsonBody()
}
