/*
 * Collects a username and password, checks that both are filled in, and requests an authentication
 * token through the shared applicationQueueRequest. When either field is blank, verifyParams marks
 * the fields and shows an alert. Otherwise it shows a loading indicator, queues
 * RequestGenerateToken and saves the credentials with UserLoginStorage. The response listener
 * registered in setupQueueRequest handles the outcome. On success it stores the ModelToken and
 * restarts the app at SplashActivity in a fresh task; on failure it shows the server's message or
 * a generic error.
 */
package com.quanono.ftalk.ui.activity.autenticacao

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelLogin
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.network.request.RequestGenerateToken
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.UserLoginStorage
import com.quanono.ftalk.ui.alert.AlertManager
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        this.setupEnter()
        // This runs in onCreate, before the button can be tapped, so the response listener is
        // already in place when the token request is queued.
        this.setupQueueRequest()
        this.validationChangeErrorUsername()
        this.validationChangeErrorPassword()
    }

    private fun setupEnter() {
        loginButton
            .setOnClickListener { verifyParams() }
    }

    private fun validationChangeErrorUsername() {

        // Clears the required-field error as soon as any text exists and restores it when the
        // field becomes empty again, for example after the last character is deleted.
        usernameLogin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable?) {
                if(s!!.length > 0) {
                    usernameLoginLayout.error = null
                } else {
                    usernameLoginLayout.error = getString(R.string.alertCampoObrigatorio)
                }
            }
        })
    }

    private fun validationChangeErrorPassword() {

        // Mirrors the username watcher for the password field.
        passwordLogin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable?) {
                if(s!!.length > 0) {
                    passwordLoginLayout.error = null
                } else {
                    passwordLoginLayout.error = getString(R.string.alertCampoObrigatorio)
                }
            }
        })
    }

    private fun verifyParams() {

        val username = "${usernameLogin.text}"
        val password = "${passwordLogin.text}"

        // isNullOrBlank treats whitespace-only input such as three spaces as missing, while the
        // watchers above only check for zero length.
        val isPasswordInvalid = passwordLogin.text.isNullOrBlank()
        if(isPasswordInvalid) {
            passwordLoginLayout.error = getString(R.string.alertCampoObrigatorio)
            passwordLoginLayout.requestFocus()
        }

        // Username is checked after password, so when both are blank the username field is the one
        // left holding focus.
        val isUserLoginInvalid = usernameLogin.text.isNullOrBlank()
        if(isUserLoginInvalid) {
            usernameLoginLayout.error = getString(R.string.alertCampoObrigatorio)
            usernameLoginLayout.requestFocus()
        }

        // Both fields get their errors before this return, so the user sees every missing field at
        // once.
        if(isUserLoginInvalid || isPasswordInvalid) {
            AlertManager(this@LoginActivity).showAlert(
                type = AlertType.ERROR,
                title = getString(R.string.aviso),
                message = getString(R.string.mensagemPreenchaFormulario)
            )

            return
        }

        Log.e("LoginDebug", "username $username")

        // If the shared queue is null, nothing is sent and no loading indicator appears, yet the
        // credentials below are still saved.
        applicationQueueRequest?.let {

            it.showLoading(this)
            val requestGenerateToken = RequestGenerateToken(username, password)

            it.addRequestQueue(requestGenerateToken)
        }

        // Credentials are saved as soon as the request is queued, before the server answers.
        val userLogin = ModelLogin(username, password)
        UserLoginStorage(this@LoginActivity).saveUserLogin(userLogin)
    }

    private fun goHomeScreen() {

        // The splash fetches and stores the session's data (user, scopes, contacts, trips), then opens Home.
        val intent = Intent(this@LoginActivity, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // CLEAR_TASK combined with NEW_TASK empties the current task, so Back cannot return to the
        // login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        startActivity(intent)
        finish()
    }

    private fun setupQueueRequest() {

        applicationQueueRequest?.let {

            it.setOnResponseListener { responseRequest, requestType ->

                if(responseRequest.status) {

                    // Only AUTHENTICATION_GENERATE_TOKEN responses are acted on; other request
                    // types arriving on the shared queue are ignored in both branches.
                    when (requestType) {
                        RequestType.AUTHENTICATION_GENERATE_TOKEN -> {

                            // RequestGenerateToken parses the raw data, and the result is cast to
                            // ModelToken, which throws if another type comes back. The token is
                            // stored before navigation starts.
                            val modelToken = RequestGenerateToken.responseRequest(responseRequest.data) as ModelToken
                            TokenStorage(this@LoginActivity).saveToken(modelToken)
                            goHomeScreen()
                        }
                        else -> { }
                    }
                } else {

                    Log.e("LoginDebug", "Falha ao gerar Token ${responseRequest.data}")

                    when (requestType) {
                        RequestType.AUTHENTICATION_GENERATE_TOKEN -> {
                            // The message falls back to the generic algoErradoAconteceu string
                            // when the response carries no msg.
                            AlertManager(this@LoginActivity).showAlert(
                                type = AlertType.ERROR,
                                title = null,
                                message = responseRequest.msg ?: resources.getString(R.string.algoErradoAconteceu)
                            )
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Cancelling on pause keeps queued requests from continuing after this screen is left.
        applicationQueueRequest?.cancelRequests()
    }
}
