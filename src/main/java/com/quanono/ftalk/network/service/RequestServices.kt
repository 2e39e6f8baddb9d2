/*
 * Contract for request types to build an OkHttp body, which may be null, and a URL; the companion
 * returns a bare Any.
 */
package com.quanono.ftalk.network.service

import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.json.JSONObject

interface RequestServices {

    fun parseParams():RequestBody?

    fun parseParamsFromUrl():HttpUrl

    companion object {
        fun responseRequest(response: JSONObject): Any {
            return Any()
        }
    }
}
