/*
 * Splash screen that, for a signed-in user, queues a batch of startup requests on the
 * application-wide request queue, stores each successful answer locally, and then moves on. The
 * optional request that fetches a contact by hash takes its hash from the launching URI. One
 * shared response listener handles every answer, and the user-info answer or most failures trigger
 * navigation. A signed-out user goes to login after a one-second delay. A second listener reports
 * how many queued requests remain, which the splash label turns into progress.
 */
package com.quanono.ftalk.ui.activity.autenticacao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat

import com.quanono.ftalk.R
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.setFullScreenLayout
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.model.ModelANTT
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.network.request.RequestGetContact
import com.quanono.ftalk.network.request.RequestGetContactHash
import com.quanono.ftalk.network.request.RequestGetTripInProgress
import com.quanono.ftalk.network.request.RequestGetTripInProgressWorkDay
import com.quanono.ftalk.network.request.RequestGetUserInfo
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.storage.DriverWorkDayStorage
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.storage.TripInProgressWorkDayStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import com.google.firebase.FirebaseApp
import com.google.gson.Gson

class SplashActivity : AppCompatActivity() {

    /**
     * Set only by a successful CONTACT_FROM_HASH answer. It counts only if it arrives before the
     * navigation triggered by user info. When non-null, getIntentHomeScreen opens
     * UserProfileActivity instead of HomeActivity.
     */
    private var modelChatMain: ModelChatMain? = null
    /**
     * Read once in onCreate, before any progress callback. The label shows sent = initial minus
     * remaining: with 5 at start and a report of 2 remaining, it shows 3 and 5.
     */
    private var quantityInitialRequestPending: Int = 0

    /**
     * The listener is registered at construction; findViewById runs only later, when the queue
     * reports a count.
     */
    init {
        setupLabelActionPending()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // This count must be captured before requests are queued, since the progress text
        // subtracts the remaining count from it.
        quantityInitialRequestPending =
            RequestPendingStorage(applicationContext).quantityRequestPending()
        // The response listener is installed before handleIntent queues requests, so their answers
        // reach it.
        setupQueueRequest()
        handleIntent()
        setFullScreenLayout(this)
        FirebaseApp.initializeApp(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without replacing the stored intent, handleIntent would read the URI of the first launch
        // again.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val data: Uri? = intent.data

        // The last path segment of the launching URI is used as the contact hash. Without data or
        // segments, no hash request is queued.
        data?.lastPathSegment?.let {
            setupHomeScreen(it)
            return
        }
        setupHomeScreen(null)
    }

    private fun setupLabelActionPending() {
        getApplicationQueueRequest()?.setOnQuantityRequestPending {
            Log.e("HUSS", "QUANTIDADE PENDENTE: $it")
            findViewById<TextView>(R.id.splashMessageActionsPending).text =
                getString(R.string.enviandoAcoesPendentes)
                    .replace("$1", (quantityInitialRequestPending - it).toString(), false)
                    .replace("$2", quantityInitialRequestPending.toString(), false)
        }
    }

    private fun setupHomeScreen(hash: String?) {
        // Signed-in users navigate only from the response listener, while signed-out users use a
        // timer.
        if (TokenStorage(this).isAuthenticatedUser()) {
            hash?.let {
                getApplicationQueueRequest()?.addRequestQueue(RequestGetContactHash(it))
            }
            getApplicationQueueRequest()?.addRequestQueue(RequestGetContact())
            getApplicationQueueRequest()?.addRequestQueue(RequestGetTripInProgress())
            getApplicationQueueRequest()?.addRequestQueue(RequestGetTripInProgressWorkDay())
            getApplicationQueueRequest()?.addRequestQueue(RequestGetUserInfo())
        } else {
            Handler().postDelayed({ goNextScreen() }, 1000L)
        }
    }

    private fun goNextScreen() {
        // Several answers may lead here (a failure, then the user's info): the first one moves on.
        if (isFinishing) return
        // The target depends on the token and on modelChatMain at the moment of navigation.
        startActivity(getIntentHomeScreen(), getAnimationBundle())
        finish()
    }

    private fun getIntentHomeScreen(): Intent {
        return if (TokenStorage(this).isAuthenticatedUser()) {
            modelChatMain?.let {
                Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("params", Gson().toJson(it))
                    putExtra("url", true)
                }
            } ?: Intent(this, HomeActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
    }

    private fun getAnimationBundle(): Bundle? {
        return ActivityOptionsCompat.makeCustomAnimation(
            this,
            R.anim.fade_in,
            R.anim.fade_out
        ).toBundle()
    }


    /**
     * A null answer deletes the stored trip, so a trip that has ended does not survive from an
     * earlier session.
     */
    private fun saveAnttTripInProgress(tripInProgress: ModelANTT?) {
        val tripInProgressStorage = TripInProgressAnttStorage(this)

        tripInProgress?.let {
            tripInProgressStorage.saveNewTripInProgress(it)
        } ?: run {
            tripInProgressStorage.deleteTripInProgress()
        }
    }

    /**
     * Both stores are written or cleared together, keeping the workday trip and its selected
     * driver consistent.
     */
    private fun saveWorkDayTripInProgress(workDayTripInProgress: ModelWorkDay?) {
        val workDayStorage = TripInProgressWorkDayStorage(this)
        val localDriverStorage = DriverWorkDayStorage(this)

        workDayTripInProgress?.let {
            workDayStorage.saveWorkDayTripInProgress(it)
            localDriverStorage.saveDrivers(it.motoristaSelecionadoId)
        } ?: run {
            workDayStorage.deleteWorkDayTripInProgress()
            localDriverStorage.deleteDrivers()
        }
    }

    private fun setupQueueRequest() {
        getApplicationQueueRequest()?.setOnResponseListener { response, requestType ->
            Log.e("HUSS", "REQUEST TYPE: $requestType, " + " RESPOSTA ${response.data}")
            // The status decides the branch: successes store data, and only USER_INFO also
            // navigates.
            if (response.status) {
                when (requestType) {
                    RequestType.USER_INFO -> {
                        // If parsing yields null, nothing is saved and no navigation happens here.
                        RequestGetUserInfo.responseRequest(response.data)?.let {
                            UserStorage(this).saveUser(it)
                            TokenStorage(this).updateScope(it.scope_name)
                            goNextScreen()
                        }
                    }
                    RequestType.ANTT_TRIP_IN_PROGRESS -> {
                        saveAnttTripInProgress(
                            RequestGetTripInProgress.responseRequest(response.data)
                        )
                    }
                    RequestType.WORK_DAY_TRIP_IN_PROGRESS -> {
                        saveWorkDayTripInProgress(
                            RequestGetTripInProgressWorkDay.responseRequest(response.data)
                        )
                    }
                    RequestType.CONTACT_LIST -> {
                        RequestGetContact.responseRequest(response.data)?.let {
                            ContactStorage(this).saveContacts(it)
                        }
                    }
                    RequestType.CONTACT_FROM_HASH -> {
                        RequestGetContactHash.responseRequest(response.data)?.let {
                            modelChatMain = it
                        }
                    }
                    else -> {
                    }
                }
            } else {
                // A "semConexao" failure moves on with whatever is already stored locally.
                if (response.tag == "semConexao") {
                    goNextScreen()
                } else {
                    // An empty contact list is not treated as an error. An empty list is saved,
                    // and the screen keeps waiting for the other answers; every other failure
                    // navigates.
                    if (requestType == RequestType.CONTACT_LIST && response.tag == "empty_list") {
                        ContactStorage(this).saveContacts(mutableListOf())
                    } else {
                        goNextScreen()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The progress callback is dropped on pause. It is registered only at construction, so
        // resuming does not restore it.
        getApplicationQueueRequest()?.setOnQuantityRequestPending(null)
    }
}
