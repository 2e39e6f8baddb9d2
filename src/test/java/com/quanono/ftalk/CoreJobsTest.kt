/*
 * Drives the app's start, deep-link, login, token-refresh and pending-action paths under
 * Robolectric against the per-test server, then checks which screens were started and what ended
 * up in local storage and on the server. Most tests first seed a session with storeToken. That
 * makes the splash find an authenticated user. Requests go through the shared
 * applicationQueueRequest, and answers are handled only when the main looper runs. So the tests
 * call waitUntil, waitQueue or nextStarted before asserting. Storage, session and queue state
 * carry each step of a test into the next, so the order of calls inside a test matters.
 */
package com.quanono.ftalk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelResponseRequest
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.network.request.RequestGetContact
import com.quanono.ftalk.network.request.RequestPostSendStopTripAntt
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.autenticacao.LoginActivity
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.profile.ProfileActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Start, deep link, log in, session upkeep, pending actions.
 */
class CoreJobsTest : ServerTestBase() {

    /**
     * Writes only the two tokens. User, contacts, trip and scopes stay empty until something such
     * as the splash fetches them, which the start tests depend on.
     */
    private fun storeToken(login: String) {
        val session = server.login(login)
        TokenStorage(context).saveToken(ModelToken(session.accessToken, session.refreshToken))
    }

    @Test
    fun startWithoutSessionOpensLoginAfterOneSecond() {
        launch(SplashActivity::class.java)
        // With no token the splash has nothing to fetch, so only its delay remains. The two
        // idleFor calls bracket that delay: nothing has started at 900 ms, and the login screen
        // has started once 100 ms more have passed, at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(context).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(LoginActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun startWithSessionStoresTheUsersDataAndOpensHome() {
        storeToken("motorista")
        launch(SplashActivity::class.java)
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        // The splash's fetch fills four separate stores, and each assertion reads one of them. The
        // numbers (2 contacts, trip id 10, 3 scopes) are what the server holds for this login.
        assertEquals(2, ContactStorage(context).getContacts()!!.size)
        assertEquals(10, TripInProgressAnttStorage(context).getTripInProgress()!!.id)
        assertEquals("João Motorista", UserStorage(context).getUser()!!.nome)
        assertEquals(3, TokenStorage(context).getScopes().size)
    }

    @Test
    fun startOfflineMovesOnWithWhatIsStored() {
        storeToken("motorista")
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see no connection, so the splash goes on to Home
        // without fetching.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch(SplashActivity::class.java)
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        // The server does hold contacts for user 1 while UserStorage stays null. This shows that
        // nothing was fetched, not that the server had nothing to return.
        assertTrue(server.estado.usuario(1)!!.contatos.isNotEmpty())
        assertNull(UserStorage(context).getUser())
        // Draining the queue and then finding no further start checks that nothing queued during
        // the offline start later moves the app away from Home.
        waitQueue()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun deepLinkOpensTheContactsProfileAndLeavingGoesHomeAsDoesAnUnknownHashOnce() {
        storeToken("motorista")
        // The last path segment of the deep link is the profile hash. The splash passes it on
        // inside the profile intent's params string extra.
        launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ftalk://perfil/ANA42")))
        val profile = nextStarted()
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertTrue(profile.getStringExtra("params")!!.contains("ANA42"))

        // Robolectric only records activity starts and does not run them, so the profile screen is
        // launched by hand from the recorded intent.
        val activity = launch(UserProfileActivity::class.java, profile)
        assertEquals("#ANA42", activity.findViewById<TextView>(R.id.userProfileHash).text.toString())
        activity.findViewById<View>(R.id.userProfileBackButton).performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)

        // A hash the server does not know still ends on Home. The drained queue followed by no
        // further start shows that the redirect happens only once.
        launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ftalk://perfil/NINGU")))
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        waitQueue()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun loginFlagsEmptyFieldsStoresTheTokenOrShowsTheServersMessage() {
        val activity = launch(LoginActivity::class.java)
        // With both fields empty, one click sets the error on each layout and queues no request,
        // as the queue size of 0 shows.
        activity.findViewById<View>(R.id.loginButton).performClick()
        assertEquals("Campo obrigatório", activity.findViewById<TextInputLayout>(R.id.usernameLoginLayout).error)
        assertEquals("Campo obrigatório", activity.findViewById<TextInputLayout>(R.id.passwordLoginLayout).error)
        assertEquals(0, applicationQueueRequest!!.sizeList)

        activity.findViewById<TextView>(R.id.usernameLogin).text = "motorista"
        activity.findViewById<TextView>(R.id.passwordLogin).text = "errada"
        // waitQueue lets the server's refusal come back, so the alert shows the server's own
        // message and no token is stored.
        activity.findViewById<View>(R.id.loginButton).performClick()
        waitQueue()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Usuário ou senha inválidos", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(TokenStorage(context).isAuthenticatedUser())

        activity.findViewById<TextView>(R.id.passwordLogin).text = "123456"
        // The correct password leads through the splash to a Home with three tabs, and the splash
        // also stores trip 10 for this login.
        activity.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(listOf("Conversas", "ANTT", "Jornada"), tabsOnceLoggedIn())
        assertTrue(TokenStorage(context).isAuthenticatedUser())
        assertEquals(10, TripInProgressAnttStorage(context).getTripInProgress()!!.id)

        // Any answers still queued for the first session are handled before logout. The second
        // login then starts from a drained queue.
        waitQueue()
        launch(ProfileActivity::class.java).findViewById<View>(R.id.profileButtonLogoutAccount).performClick()
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
        val next = launch(LoginActivity::class.java)
        next.findViewById<TextView>(R.id.usernameLogin).text = "maria"
        next.findViewById<TextView>(R.id.passwordLogin).text = "123456"
        next.findViewById<View>(R.id.loginButton).performClick()
        // After logout, the second login gets a single tab and its own user name. No ANTT trip is
        // stored, so trip 10 from the first login does not carry over.
        assertEquals(listOf("Conversas"), tabsOnceLoggedIn())
        assertEquals("Maria Souza", UserStorage(context).getUser()!!.nome)
        assertNull(TripInProgressAnttStorage(context).getTripInProgress())
    }

    /** A login goes on through the splash, which stores the session's data and opens Home. */
    private fun tabsOnceLoggedIn(): List<String> {
        val splash = nextStarted()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // The splash intent recorded by the login is launched to run it, and the Home intent it
        // records is launched in turn. The tabs returned are therefore built from the scopes the
        // splash stored.
        launch(SplashActivity::class.java, splash)
        val home = nextStarted()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        return tabs(launch(HomeActivity::class.java, home))
    }

    private fun queueContacts(): MutableList<ModelResponseRequest> {
        val responses = mutableListOf<ModelResponseRequest>()
        // The listener is set before the request is queued so that its answer is collected. The
        // returned list fills later on the main looper, so callers must wait until it is
        // non-empty.
        applicationQueueRequest!!.setOnResponseListener { response, _ -> responses.add(response) }
        applicationQueueRequest!!.addRequestQueue(RequestGetContact())
        return responses
    }

    @Test
    fun refusedTokenIsRefreshedAndTheRequestRunsAgain() {
        storeToken("motorista")
        val oldToken = TokenStorage(context).getAccessToken()
        // The server now refuses the stored access token. The first answer is still a success with
        // 2 contacts, and the stored access token has changed. So the queue refreshed the token
        // and resent the request without the caller seeing the refusal.
        server.expireAccessTokens()
        val responses = queueContacts()
        waitUntil { responses.isNotEmpty() }
        assertTrue(responses[0].status)
        assertEquals(2, RequestGetContact.responseRequest(responses[0].data).size)
        assertFalse(oldToken == TokenStorage(context).getAccessToken())
    }

    @Test
    fun refusedRefreshLogsOutToTheSplash() {
        storeToken("motorista")
        server.expireAccessTokens()
        // With the refresh token revoked as well, the refresh fails. The answer is tagged
        // invalid_grant, the app goes to the splash, and the user is no longer authenticated.
        server.revokeRefreshTokens()
        val responses = queueContacts()
        waitUntil { responses.isNotEmpty() }
        assertEquals("invalid_grant", responses[0].tag)
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(TokenStorage(context).isAuthenticatedUser())
    }

    @Test
    fun noTokenLogsOutToTheSplash() {
        // No session is stored at all, so queueing a single request is enough to send the app to
        // the splash.
        queueContacts()
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun pendingActionsAreSentInOrderAndCountedOnTheSplash() {
        storeToken("motorista")
        // Two stop actions are stored for trip 10, action 3 with date 1 and then action 4 with
        // date 2.
        RequestPendingStorage(context).addRequestList(RequestPostSendStopTripAntt(tripId = 10, date = 1L, actionId = 3))
        RequestPendingStorage(context).addRequestList(RequestPostSendStopTripAntt(tripId = 10, date = 2L, actionId = 4))
        val splash = launch(SplashActivity::class.java)
        // The wait ends once the pending store is empty. Only then are the server's action ids for
        // trip 10 read and compared with 4, 3.
        waitUntil { !RequestPendingStorage(context).hasRequestPending() }
        // The splash's move on to the next screen is consumed before the counter is read. This
        // shows the counter text remains 2 of 2 after every action was sent.
        nextStarted()
        assertEquals(listOf(4, 3), server.estado.viagensAntt.first { it.id == 10 }.acoes.map { it.idAcao })
        assertEquals(
            "Enviando ações pendentes: 2 de 2",
            splash.findViewById<TextView>(R.id.splashMessageActionsPending).text.toString()
        )
    }

    @Test
    fun aPendingActionSentAfterATokenRefreshIsCounted() {
        storeToken("motorista")
        // The single pending action is first refused for the expired token and then resent after
        // the refresh. The counter reads 1 of 1, so the resent action is counted once.
        server.expireAccessTokens()
        RequestPendingStorage(context).addRequestList(RequestPostSendStopTripAntt(tripId = 10, date = 1L, actionId = 3))
        val splash = launch(SplashActivity::class.java)
        nextStarted()
        assertEquals(
            "Enviando ações pendentes: 1 de 1",
            splash.findViewById<TextView>(R.id.splashMessageActionsPending).text.toString()
        )
    }

    @Test
    fun aRefusedPendingActionHoldsBackTheOnesAfterIt() {
        storeToken("motorista")
        // The action for trip 9 is stored first, and the server refuses it.
        RequestPendingStorage(context).addRequestList(RequestPostSendStopTripAntt(tripId = 9, date = 1L, actionId = 3))
        RequestPendingStorage(context).addRequestList(RequestPostSendStopTripAntt(tripId = 10, date = 2L, actionId = 4))
        // Waiting for the contacts answer gives the queue a run in which pending actions would go
        // out. Both stay stored and trip 10 receives nothing, so the refused first action holds
        // back the one after it.
        val responses = queueContacts()
        waitUntil { responses.isNotEmpty() }
        assertEquals(2, RequestPendingStorage(context).quantityRequestPending())
        assertTrue(server.estado.viagensAntt.first { it.id == 10 }.acoes.isEmpty())
    }
}
