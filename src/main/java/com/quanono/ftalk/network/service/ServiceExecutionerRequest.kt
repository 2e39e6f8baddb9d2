/*
 * Sends each ModelRequest through a connectivity check and, unless its type is one of the two
 * token-issuing types, through the stored access token, then hands it to ExecutionerRequest. Every
 * result reaches the caller's delegate labelled with that request's own type. An "invalid_token"
 * reply leads to a refresh-token request; success stores the new token and reruns init. An
 * "invalid_grant" refresh, a missing token or repeated refresh failures end in logoof, which
 * clears storage, restarts at SplashActivity and cancels queued requests. The retry count lives in
 * token_attempt, which all refreshes through one instance share.
 */
package com.quanono.ftalk.network.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelRequest
import com.quanono.ftalk.model.ModelResponseRequest
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.network.ExecutionerRequest
import com.quanono.ftalk.network.request.RequestPostRefreshToken
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import java.util.Timer
import java.util.TimerTask

class ServiceExecutionerRequest(
    private val context: Context
) {

    /**
     * Counts refresh failures other than invalid_grant that led to a rerun; values 0, 1 and 2
     * allow a rerun, so the fourth such failure on this instance logs out.
     */
    private var token_attempt: Int = 0

    fun init(
        modelRequest: ModelRequest,
        quantityRequestActionPending: ((Int) -> Unit)? = null,
        delegate: (ModelResponseRequest, RequestType) -> Unit
    ) {
        // When offline, no request is made and the pending-count callback is not called; the
        // delegate gets status false with tag "semConexao".
        if (ServiceInternetConnection(context).isConnected()) {
            // Token-issuing types are sent with a null token; every other type needs a stored
            // access token.
            if (isRequestNoToken(modelRequest.type)) {
                execute(
                    null,
                    modelRequest,
                    quantityRequestActionPending,
                    delegate
                )
            } else {
                validationTokenRequest(modelRequest, quantityRequestActionPending, delegate)
            }
        } else {
            delegate(
                ModelResponseRequest(
                    status = false,
                    code = null,
                    title = context.getString(R.string.semConexao),
                    tag = "semConexao",
                    data = null
                ),
                modelRequest.type
            )
        }
    }

    private fun validationTokenRequest(
        modelRequest: ModelRequest,
        quantityRequestActionPending: ((Int) -> Unit)?,
        delegate: (ModelResponseRequest, RequestType) -> Unit
    ) {
        // With no stored access token the user is logged out and the delegate is never called.
        val token = TokenStorage(context).getAccessToken()
        if (token != null) {
            execute(
                token = token,
                modelRequest = modelRequest,
                quantityRequestActionPending = quantityRequestActionPending,
                delegate = { response, _ ->
                    Log.e("ALDEN", "verifyTokenRequest -> token present")
                    if (response.tag == "invalid_token") {
                        // An "invalid_token" reply triggers a refresh and then reruns init from
                        // the start, so the connectivity and stored-token checks happen again. The
                        // pending-count callback goes along, and a refused refresh reaches the
                        // delegate under this request's type.
                        updateToken({ refused, _ -> delegate(refused, modelRequest.type) }) {
                            init(modelRequest, quantityRequestActionPending, delegate)
                        }
                    } else {
                        // Any other reply, failures included, is passed through unchanged.
                        delegate(response, modelRequest.type)
                    }
                }
            )
        } else {
            logoof()
            Log.e("Alden", "Deslogar1")
        }
    }

    /**
     * Sends the stored refresh token; success or a retried failure runs execute, and an
     * invalid_grant refusal is passed to delegate. With no refresh token it logs out and calls
     * neither callback.
     */
    internal fun updateToken(
        delegate: (ModelResponseRequest, RequestType) -> Unit,
        execute:() -> Unit
    ) {
        val refreshToken = TokenStorage(context).refreshToken
        if (refreshToken != null) {
            executeRefreshTokenRequest(
                RequestPostRefreshToken(refreshToken),
                delegate = {
                execute()
            }, completion = { response, type ->
                    if (response.tag == "invalid_grant") {
                        delegate(response, type)
                    }
                })
        } else {
            logoof()
            Log.e("Alden", "Deslogar2")
        }
    }

    private fun executeRefreshTokenRequest(
        requestPostRefreshToken: RequestPostRefreshToken,
        delegate: () -> Unit,
        completion: (ModelResponseRequest, RequestType) -> Unit
    ) {
        // The refresh request goes out with a null token and no pending-count callback, and still
        // gets the same exception handling as other requests.
        execute(
            token = null,
            modelRequest = requestPostRefreshToken
        ) { response, requestType ->
            if (response.status) {
                // The new token is saved before delegate runs, so the rerun init reads the new
                // access token from storage.
                val token = RequestPostRefreshToken.responseRequest(response.data) as ModelToken
                TokenStorage(context).saveToken(token)
                delegate()
            } else {
                if (response.tag == "invalid_grant") {
                    // The true argument makes the timer thread a daemon, so it does not keep the
                    // process alive.
                    val timer = Timer("schedule", true)
                    completion(response, requestType)
                    // Log out after a short delay so the caller can handle the response first
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            logoof()
                            // Cancelling after its one run ends the timer's thread.
                            timer.cancel()
                        }
                    }, 3_000)
                    Log.e("Alden", "Deslogar3")
                } else {
                    // Example: with token_attempt at 2 a failure raises it to 3 and reruns the
                    // request; the next failure finds 3 and logs out.
                    if (token_attempt < 3) {
                        token_attempt += 1
                        delegate()
                    } else {
                        logoof()
                        Log.e("Alden", "Deslogar4")
                    }
                }
            }
        }
    }

    /**
     * Deletes the stored token, opens SplashActivity on a cleared new task and cancels queued
     * requests if a queue exists.
     */
    internal fun logoof() {
        TokenStorage(context).deleteToken()
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The or keeps CLEAR_TASK from the line before; CLEAR_TASK takes effect only together with
        // NEW_TASK, which also lets a non-Activity context start the activity.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        applicationQueueRequest?.cancelRequests()
    }

    /**
     * Wraps ExecutionerRequest; the type it reports is dropped and replaced by modelRequest.type.
     */
    private fun execute(
        token: String?,
        modelRequest: ModelRequest,
        quantityRequestActionPending: ((Int) -> Unit)? = null,
        delegate: (ModelResponseRequest, RequestType) -> Unit
    ) {
        Log.e("ALDEN", "Token present: ${token != null}")
        try {
            val executorRequest = ExecutionerRequest(
                context = context,
                modelRequest = modelRequest,
                token = token,
                quantityRequestActionPending = quantityRequestActionPending,
                delegate = { response, _ ->
                    delegate(
                        response,
                        modelRequest.type
                    )
                }
            )
            executorRequest.execute()
        } catch (e: Exception) {
            delegate(
                ModelResponseRequest(
                    status = false,
                    code = null,
                    title = "Erro desconhecido",
                    tag = "erroDesconhecido",
                    data = null
                ),
                modelRequest.type
            )
        }
    }

    companion object {
        /**
         * True only for the refresh-token and generate-token types.
         */
        fun isRequestNoToken(requestType: RequestType) : Boolean {
            return when (requestType) {
                RequestType.AUTHENTICATION_REFRESH_TOKEN -> true
                RequestType.AUTHENTICATION_GENERATE_TOKEN -> true
                else -> false
            }
        }
    }
}
