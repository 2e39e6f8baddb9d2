package com.quanono.ftalk.model

import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import okhttp3.HttpUrl
import okhttp3.RequestBody

/**
 * Base of every request the queue runs. Subclasses keep their parameters in fields, so a request
 * can be stored as JSON (pending actions) and sent later.
 */
abstract class ModelRequest(
    val type: RequestType,
    val method: RequestMethod
) {
    abstract fun getUrl(): HttpUrl

    abstract fun getParams(): RequestBody?
}
