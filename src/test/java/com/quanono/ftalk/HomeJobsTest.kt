/*
 * Exercises Home after a real splash start: the tabs that follow the stored scopes, the lists each
 * tab fetches, the toolbar search and menu, and the buttons that lead to trips. The home helper
 * stores a session and runs the splash so user, scopes and lists are saved. It then builds Home
 * from the recorded intent and drains the queue. It returns the ActivityController so tests can
 * recreate, pause or resume Home. Tab switches and searches take effect only when the main looper
 * runs, so every change is followed by an idle before rows are read.
 */
package com.quanono.ftalk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quanono.ftalk.model.ModelScope
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.stubs.Jornada
import com.quanono.ftalk.ui.activity.antt.KeyboardActionAnttActivity
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import com.quanono.ftalk.ui.activity.contact.ContactActivity
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.profile.ProfileActivity
import com.quanono.ftalk.ui.activity.workday.CreateTripWorkDayActivity
import com.quanono.ftalk.ui.activity.workday.KeyboardActionWorkDayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Home, its tabs, search, menu and the ways to the trips.
 */
class HomeJobsTest : ServerTestBase() {

    /** Starts as the app does: the splash stores the session's data, then Home asks for its lists. */
    private fun home(login: String): ActivityController<HomeActivity> {
        val session = server.login(login)
        TokenStorage(context).saveToken(ModelToken(session.accessToken, session.refreshToken))
        launch(SplashActivity::class.java)
        val intent = assertStarted(HomeActivity::class.java)
        // Home is built only after the splash has stored the session's data. The queue is then
        // drained so each tab's list has arrived before any test reads it.
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { waitQueue() }
    }

    private fun openTab(home: Activity, position: Int) {
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = position
        // A condition that is true at once makes waitUntil idle the main looper a single time,
        // which lets the pager lay out the newly selected page.
        waitUntil { true }
    }

    /**
     * Only rows currently laid out are read, through childCount, so the result is limited to what
     * the list has on screen.
     */
    private fun titles(home: Activity, list: Int) = home.findViewById<RecyclerView>(list).let { view ->
        (0 until view.childCount).map { view.getChildAt(it).findViewById<TextView>(R.id.itemHomeTitle).text.toString() }
    }

    private fun assertStarted(screen: Class<*>): Intent =
        nextStarted().also { assertEquals(screen.name, it.component!!.className) }

    @Test
    fun motoristaGetsThreeTabsWithTheServersListsAndStartsANewWorkDayTrip() {
        val home = home("motorista").get()
        // This login has three scopes, so it gets three tabs with a list each. The work-day list
        // is read only after its tab is selected.
        assertEquals(listOf("Conversas", "ANTT", "Jornada"), tabs(home))
        assertEquals(listOf("Maria Souza", "Equipe"), titles(home, R.id.chatFragmentList))
        assertEquals(listOf("Scania R450 - ABC1D23", "Volvo FH540 - DEF4G56"), titles(home, R.id.anttFragmentList))
        openTab(home, 2)
        assertEquals(listOf("DEF4G56"), titles(home, R.id.workDayFragmentList))

        val button = home.findViewById<Button>(R.id.workDayFragmentButton)
        assertEquals("Nova viagem", button.text.toString())
        // With no work-day trip in progress, the button offers a new trip and opens the trip
        // creation screen.
        button.performClick()
        assertStarted(CreateTripWorkDayActivity::class.java)
    }

    @Test
    fun searchFiltersTheTabInViewAndClosingItBringsEveryRowBack() {
        val home = home("motorista").get()
        openTab(home, 1)
        val item = home.findViewById<Toolbar>(R.id.homeToolbar).menu.findItem(R.id.homeMenuSearch)
        item.expandActionView()
        val search = item.actionView as SearchView
        // The query is set while the ANTT tab is shown and narrows its list to one row. The
        // work-day tab is empty after switching, so the same query also filters the page opened
        // afterwards.
        search.setQuery("scania", false)
        waitUntil { true }
        assertEquals(listOf("Scania R450 - ABC1D23"), titles(home, R.id.anttFragmentList))
        openTab(home, 2)
        assertEquals(listOf<String>(), titles(home, R.id.workDayFragmentList))

        // Collapsing the search clears the query, and both lists are back to their full rows on
        // the next switch.
        item.collapseActionView()
        assertEquals("", search.query.toString())
        openTab(home, 2)
        assertEquals(listOf("DEF4G56"), titles(home, R.id.workDayFragmentList))
        openTab(home, 1)
        assertEquals(2, titles(home, R.id.anttFragmentList).size)
    }

    @Test
    fun aUserWithOneScopeGetsOneTab() {
        val home = home("maria").get()
        // A login with a single scope gets only the conversations tab.
        assertEquals(listOf("Conversas"), tabs(home))
        assertEquals(listOf("João Motorista", "Equipe"), titles(home, R.id.chatFragmentList))
    }

    @Test
    fun aRecreatedHomeShowsTheServersNewListsAndAnUnknownScopeGetsATabOfItsOwn() {
        val home = home("maria")
        // The group is renamed only on the server. Recreating Home and draining the queue shows
        // the new name, so the lists are fetched again rather than kept from before.
        server.estado.conversa("2")!!.nome = "Time"
        home.recreate()
        waitQueue()
        assertEquals(listOf("João Motorista", "Time"), titles(home.get(), R.id.chatFragmentList))

        // Scope 9 is not one of the known tabs and still gets a tab titled with its own name next
        // to the known one.
        TokenStorage(context).updateScope(listOf(ModelScope(1, "Conversas"), ModelScope(9, "Outros")))
        assertEquals(listOf("Conversas", "Outros"), tabs(Robolectric.buildActivity(HomeActivity::class.java).setup().get()))
    }

    @Test
    fun theMenuOpensTheProfileAndTheContacts() {
        val menu = home("maria").get().findViewById<Toolbar>(R.id.homeToolbar).menu
        // Each menu action starts its screen, and assertStarted consumes the start before the next
        // action is performed.
        menu.performIdentifierAction(R.id.homeMenuProfile, 0)
        assertStarted(ProfileActivity::class.java)
        menu.performIdentifierAction(R.id.homeMenuContact, 0)
        assertStarted(ContactActivity::class.java)
    }

    @Test
    fun tripsInProgressOpenTheirActionKeyboards() {
        // Adds a work-day trip with id 6 before login, so Home finds a trip in progress on that
        // tab.
        server.estado.jornadas += Jornada(6, "GHI7J89", 1L, null, 1, 3, listOf(), null, null, null)
        val home = home("motorista").get()

        home.findViewById<View>(R.id.anttFragmentButtonAction).performClick()
        val antt = launch(KeyboardActionAnttActivity::class.java, assertStarted(KeyboardActionAnttActivity::class.java))
        // The ANTT keyboard shows the trip in progress as its subtitle.
        assertEquals("Scania R450 - ABC1D23", antt.supportActionBar!!.subtitle)

        openTab(home, 2)
        val button = home.findViewById<Button>(R.id.workDayFragmentButton)
        // With a trip in progress, the work-day button's text changes and it opens that trip's
        // action keyboard instead of trip creation.
        assertEquals("Viagem em andamento", button.text.toString())
        button.performClick()
        val workDay = launch(KeyboardActionWorkDayActivity::class.java, assertStarted(KeyboardActionWorkDayActivity::class.java))
        assertEquals("GHI7J89", workDay.supportActionBar!!.subtitle)
    }

    @Test
    fun theAnttButtonIsGoneOnceTheKeyboardEndsTheTrip() {
        val controller = home("motorista")
        val button = controller.get().findViewById<View>(R.id.anttFragmentButtonAction)
        assertEquals(View.VISIBLE, button.visibility)

        // Home is paused and stopped while the keyboard runs, the way it would be when covered by
        // another screen.
        controller.pause().stop()
        val antt = launch(KeyboardActionAnttActivity::class.java)
        val keys = antt.findViewById<RecyclerView>(R.id.keyboardActionAnttListView)
        // The last key of the keyboard ends the trip, and the stored trip becomes null.
        keys.getChildAt(keys.childCount - 1).performClick()
        assertNull(TripInProgressAnttStorage(context).getTripInProgress())
        // After Home restarts and resumes and the queue drains, the button is gone. So Home checks
        // the trip again when it comes back, not only when it is created.
        controller.restart().resume()
        waitQueue()
        assertEquals(View.GONE, button.visibility)
    }
}
