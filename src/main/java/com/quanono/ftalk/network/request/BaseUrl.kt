package com.quanono.ftalk.network.request

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The server's address: the system property ftalk.baseUrl, read on each use.
 */
val BASE_URL: HttpUrl
    get() = HttpUrl.get(System.getProperty("ftalk.baseUrl") ?: "http://127.0.0.1:8080/")

/**
 * The JSON body of a POST, PUT or DELETE.
 */
fun JSONObject.toJsonBody(): RequestBody =
    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), toString())
