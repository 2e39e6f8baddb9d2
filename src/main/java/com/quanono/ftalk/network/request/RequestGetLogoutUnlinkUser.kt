/*
 * Asks the server to log the current user out through a GET on Usuario/deslogar, with no query
 * values and no body.
 */
package com.quanono.ftalk.network.request

import android.util.Log
import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.network.service.RequestServices
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

class RequestGetLogoutUnlinkUser: ModelRequest(RequestType.USER_UNLINK, RequestMethod.GET), RequestServices {

    companion object {
        /**
         * Logs the raw response and returns true whatever it holds, including null, so callers get
         * no parsed data from this call.
         */
        fun responseRequest(response: JSONObject?): Any {
            Log.e("HUSS", "Response: $response")
            return true
        }
    }

    override fun getUrl(): HttpUrl = parseParamsFromUrl()

    override fun parseParamsFromUrl(): HttpUrl = BASE_URL.newBuilder()
        .addPathSegments("Usuario/deslogar")
        .build()

    override fun getParams(): RequestBody? = null

    override fun parseParams(): RequestBody? = null
}
