package com.quanono.ftalk.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelResponseRequest
import com.quanono.ftalk.network.service.ServiceExecutionerRequest
import com.quanono.ftalk.storage.RequestPendingStorage
import java.util.concurrent.Executors

/**
 * The app's one request queue. Requests run one at a time, in order, on a worker thread; the
 * stored pending actions go out first. Answers reach the one response listener on the main
 * thread, and the loading dialog closes with each answer.
 */
class QueueRequest(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val requests = mutableListOf<ModelRequest>()
    @Volatile
    private var generation = 0
    private var responseListener: ((ModelResponseRequest, RequestType) -> Unit)? = null
    private var quantityRequestPendingListener: ((Int) -> Unit)? = null
    private var loading: Dialog? = null

    val sizeList: Int
        get() = synchronized(requests) { requests.size }

    fun setOnResponseListener(listener: (ModelResponseRequest, RequestType) -> Unit) {
        responseListener = listener
    }

    fun setOnQuantityRequestPending(listener: ((Int) -> Unit)?) {
        quantityRequestPendingListener = listener
    }

    fun showLoading(activity: Activity) {
        mainHandler.post {
            hideLoading()
            loading = Dialog(activity).apply {
                setContentView(ProgressBar(activity))
                setCancelable(false)
                show()
            }
        }
    }

    fun addRequestQueue(request: ModelRequest) {
        synchronized(requests) { requests.add(request) }
        worker.execute { runRequests() }
    }

    fun cancelRequests() {
        synchronized(requests) {
            requests.clear()
            generation++
        }
        mainHandler.post { hideLoading() }
    }

    private fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    private fun runRequests() {
        while (true) {
            sendRequestsPending()
            val (request, requestGeneration) = synchronized(requests) {
                (requests.firstOrNull() ?: return) to generation
            }
            ServiceExecutionerRequest(context).init(request) { response, type ->
                mainHandler.post {
                    if (requestGeneration == generation) {
                        // The requests behind one that found no connection would fail the same
                        // way: they are dropped, so the screen gets one no-connection answer.
                        if (response.tag == "semConexao") cancelRequests()
                        hideLoading()
                        responseListener?.invoke(response, type)
                    }
                }
            }
            synchronized(requests) {
                if (requestGeneration == generation) requests.remove(request)
            }
        }
    }

    /**
     * Sends the stored actions in order and stops at the first one the server does not take, so
     * none overtakes another. The executor removes each one taken, also on a rerun after a token
     * refresh, and reports the count left.
     */
    private fun sendRequestsPending() {
        val pendingStorage = RequestPendingStorage(context)
        while (true) {
            val request = pendingStorage.getRequestList().firstOrNull() ?: return
            var sent = false
            ServiceExecutionerRequest(context).init(request, { quantity ->
                mainHandler.post { quantityRequestPendingListener?.invoke(quantity) }
            }) { response, _ -> sent = response.status }
            if (!sent) return
        }
    }
}
