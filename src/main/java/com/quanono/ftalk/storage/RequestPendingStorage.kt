/*
 * Queues requests by storing each one's class name and Gson JSON; getRequestList rebuilds them
 * with Class.forName, and removeRequest drops a sent one by matching both strings.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The actions taken offline, in order, each kept as its class name and its JSON until the server
 * takes it.
 */
class RequestPendingStorage(context: Context) : BaseStorage(context) {

    private class RequestPending(val className: String, val json: String)

    private fun getPending(): List<RequestPending> =
        read(KEY_PENDING, object : TypeToken<List<RequestPending>>() {}.type) ?: listOf()

    fun addRequestList(request: ModelRequest) =
        save(KEY_PENDING, getPending() + RequestPending(request.javaClass.name, Gson().toJson(request)))

    /**
     * Order follows insertion, oldest first; a stored class name that no longer resolves makes
     * Class.forName throw ClassNotFoundException.
     */
    fun getRequestList(): List<ModelRequest> =
        getPending().map { Gson().fromJson(it.json, Class.forName(it.className)) as ModelRequest }

    fun removeRequest(request: ModelRequest) {
        val pending = getPending().toMutableList()
        val json = Gson().toJson(request)
        // Matches on identical JSON, so the request must serialize as it did when added; of two
        // equal pending requests only the first goes per call, and no match saves nothing.
        pending.firstOrNull { it.className == request.javaClass.name && it.json == json }
            ?.let {
                pending.remove(it)
                save(KEY_PENDING, pending)
            }
    }

    fun quantityRequestPending(): Int = getPending().size

    fun hasRequestPending(): Boolean = quantityRequestPending() > 0

    companion object {
        private const val KEY_PENDING = "requestsPending"
    }
}
