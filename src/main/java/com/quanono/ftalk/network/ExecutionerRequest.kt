/*
 * Turns a ModelRequest into a blocking OkHttp call and reports every outcome, success or refusal,
 * through the delegate as a ModelResponseRequest tagged with the request's type. The call blocks
 * the calling thread, so it runs on QueueRequest's worker rather than the main thread.
 */
package com.quanono.ftalk.network

import android.content.Context
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.RequestMethod
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelResponseRequest
import com.quanono.ftalk.network.request.toJsonBody
import com.quanono.ftalk.storage.RequestPendingStorage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sends one request and waits for its answer. A refusal carries the server's "error" as tag and
 * its "message" as msg. With quantityRequestActionPending the request is a stored pending action:
 * once the server takes it, it leaves the storage and the remaining count is reported.
 */
class ExecutionerRequest(
    private val context: Context,
    private val modelRequest: ModelRequest,
    private val token: String?,
    private val quantityRequestActionPending: ((Int) -> Unit)?,
    private val delegate: (ModelResponseRequest, RequestType) -> Unit
) {

    fun execute() {
        val builder = Request.Builder().url(modelRequest.getUrl())
        // The token, when present, becomes a Bearer Authorization header; with a null token the
        // request goes out without one.
        token?.let { builder.header("Authorization", "Bearer $it") }
        // Requests with no params still get an empty JSON object body, since OkHttp requires a
        // non-null body for POST and PUT.
        val body = modelRequest.getParams() ?: JSONObject().toJsonBody()
        when (modelRequest.method) {
            RequestMethod.GET -> builder.get()
            RequestMethod.POST -> builder.post(body)
            RequestMethod.PUT -> builder.put(body)
            // DELETE also carries that body, so a request such as RequestDeleteContact sends an
            // empty JSON object.
            RequestMethod.DELETE -> builder.delete(body)
        }

        // use closes the response once it has been handled; an IOException from execute is not
        // caught here, so it propagates out of execute and the delegate is not called.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body()?.string()
            // A blank body becomes null data instead of a parse error; for example, an empty 204
            // answer gives data = null.
            val json = if (text.isNullOrBlank()) null else JSONObject(text)
            if (response.isSuccessful) {
                // Only for stored pending actions: the storage is updated before the delegate
                // runs, so the count reported already excludes this request.
                quantityRequestActionPending?.let {
                    val pendingStorage = RequestPendingStorage(context)
                    pendingStorage.removeRequest(modelRequest)
                    it(pendingStorage.quantityRequestPending())
                }
                delegate(
                    ModelResponseRequest(
                        status = true,
                        code = response.code(),
                        title = null,
                        tag = null,
                        data = json
                    ),
                    modelRequest.type
                )
            } else {
                // optString returns an empty string for a missing key, so a refusal without
                // "message" falls back to the generic string resource, and one without "error"
                // gets an empty tag.
                delegate(
                    ModelResponseRequest(
                        status = false,
                        code = response.code(),
                        title = null,
                        tag = json?.optString("error"),
                        data = json,
                        msg = json?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: context.getString(R.string.algoErradoAconteceu)
                    ),
                    modelRequest.type
                )
            }
        }
    }

    companion object {
        /**
         * One client is shared by every executor, so all requests draw on the same OkHttp
         * connection and thread pools.
         */
        private val client = OkHttpClient()
    }
}
