/*
 * Drives the app's trip screens under Robolectric against the HTTP server the base class provides,
 * then checks what reached local storage, the pending-request count and the server's own state.
 * Each test logs in a seeded user, builds or launches the activities, and calls waitQueue or idles
 * the main looper so that queued requests and callbacks finish before anything is asserted. A
 * screen opened for a result is run as its own activity while the form is paused. Its result
 * intent is then handed back with receiveResult before the form resumes, which mirrors the order
 * on a device. Keyboard tests relaunch the keyboard to read back what the previous click stored.
 */
package com.quanono.ftalk

import android.Manifest
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.quanono.ftalk.constant.Parameters
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelVehicles
import com.quanono.ftalk.network.request.RequestGetTripInProgress
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TimelineAnttStorage
import com.quanono.ftalk.storage.TimelineWorkDayStorage
import com.quanono.ftalk.storage.TripInProgressAnttStorage
import com.quanono.ftalk.storage.TripInProgressWorkDayStorage
import com.quanono.ftalk.storage.TripWorkDayStorage
import com.quanono.ftalk.storage.UserTwoDriverStorage
import com.quanono.ftalk.ui.activity.antt.KeyboardActionAnttActivity
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.workday.CreateTripWorkDayActivity
import com.quanono.ftalk.ui.activity.workday.KeyboardActionWorkDayActivity
import com.quanono.ftalk.ui.activity.workday.SelectAssistentWorkDay
import com.quanono.ftalk.ui.activity.workday.SelectVehicleWorkDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * The ANTT trip's actions, the new work-day trip and its keyboard.
 */
class TripJobsTest : ServerTestBase() {

    /**
     * A RecyclerView binds no view holders until it is measured and laid out, so without these two
     * calls findViewHolderForAdapterPosition gives null and the !! throws. The raw ints carry no
     * MeasureSpec mode bits, so both are UNSPECIFIED specs. A position whose row does not fit
     * within the 2000 px height still has no holder.
     */
    private fun RecyclerView.item(position: Int): View {
        measure(1000, 2000)
        layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Used for both the ANTT and the work-day keyboard, so both layouts must give their action
     * list this id.
     */
    private fun Activity.tile(position: Int) =
        findViewById<RecyclerView>(R.id.keyboardActionAnttListView).item(position)

    /** The new-trip form of motorista; it waits for the answer to its location request. */
    private fun openForm(): ActivityController<CreateTripWorkDayActivity> {
        login("motorista")
        // setup() runs create, start, resume and visible, so the form's location request has
        // already been made when this returns.
        return Robolectric.buildActivity(CreateTripWorkDayActivity::class.java).setup()
    }

    /**
     * Gives null when the background is not a ColorDrawable (for example, when none is set), so
     * comparing it with a color int fails the assertion instead of throwing.
     */
    private fun Activity.color(id: Int) = (findViewById<View>(id).background as? ColorDrawable)?.color

    @Test
    fun anttStopAndEndArePendingInTheTimelineAndTheEndClearsTheTrip() {
        login("motorista")
        // The keyboard reads the trip in progress and the ANTT timeline from storage, so this
        // listener seeds both from the server's answer. A null parse stores nothing, and the later
        // !! then fails.
        applicationQueueRequest!!.setOnResponseListener { response, _ ->
            RequestGetTripInProgress.responseRequest(response.data)?.let {
                TripInProgressAnttStorage(context).saveNewTripInProgress(it)
                TimelineAnttStorage(context).saveTimeline(listOf(it))
            }
        }
        applicationQueueRequest!!.addRequestQueue(RequestGetTripInProgress())
        // Must drain before launch, or the keyboard opens with empty storage.
        waitQueue()

        val keyboard = launch(KeyboardActionAnttActivity::class.java)
        assertEquals("Scania R450 - ABC1D23", keyboard.supportActionBar!!.subtitle)
        // Tile 2 records action 3 at the head of the first timeline entry and finishes the
        // keyboard. Trip 10 stays in progress, so this action does not end the trip.
        keyboard.tile(2).performClick()
        assertTrue(keyboard.isFinishing)
        assertEquals(3, TimelineAnttStorage(context).getTimeline()[0].acoes!![0].idAcao)
        assertEquals(10, TripInProgressAnttStorage(context).getTripInProgress()!!.id)

        // Tile 6 ends the trip: it marks fimViagem, leaves two requests pending (the earlier one
        // and this one) and clears the trip in progress.
        launch(KeyboardActionAnttActivity::class.java).tile(6).performClick()
        assertTrue(TimelineAnttStorage(context).getTimeline()[0].acoes!![0].fimViagem)
        assertEquals(2, RequestPendingStorage(context).quantityRequestPending())
        assertNull(TripInProgressAnttStorage(context).getTripInProgress())

        // Any new request lets the queue send the pending ones. The server's trip is read only
        // once none is left.
        applicationQueueRequest!!.addRequestQueue(RequestGetTripInProgress())
        waitUntil { !RequestPendingStorage(context).hasRequestPending() }
        assertEquals(listOf(null, 3), server.estado.viagensAntt.first { it.id == 10 }.acoes.map { it.idAcao })
    }

    @Test
    fun startStoresTheTripOpensItsKeyboardWhoseActionsAreKeptUntilTheEnd() {
        // The location shadow answers getLastLocation from LocationManager's last GPS fix, so this
        // position becomes the trip's coordinates checked further down.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val position = Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.55; longitude = -46.63 }
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
        val form = openForm()
        val create = form.get()
        create.findViewById<View>(R.id.workDayTripSelectCar).performClick()
        // The tap starts the picker for a result. The test runs that activity itself and pauses
        // the form, as a device would while the picker is in front.
        val pick = shadowOf(create).nextStartedActivityForResult
        form.pause()
        val select = launch(SelectVehicleWorkDay::class.java, pick.intent)
        waitQueue()
        // Row 1 is the second vehicle in the server's list: its model and plate appear joined as
        // "Volvo FH540-DEF4G56".
        select.findViewById<RecyclerView>(R.id.selectVehicleRecyclerview).item(1).performClick()
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        form.resume()
        assertEquals("Volvo FH540-DEF4G56", create.findViewById<TextView>(R.id.workDayTripVehicleSelected).text.toString())

        // One tap creates the trip on the server, stores it as in progress, starts the work-day
        // keyboard and finishes the form. All four are checked below.
        create.findViewById<Button>(R.id.createTripButtonStart).performClick()
        assertEquals(KeyboardActionWorkDayActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(create.isFinishing)
        val trip = server.estado.jornadas.last()
        assertEquals("DEF4G56", trip.placa)
        assertEquals("-23.55" to "-46.63", trip.latitude to trip.longitude)
        assertEquals(trip.id, TripInProgressWorkDayStorage(context).getWorkDayTripInProgress()!!.id)

        var keyboard = launch(KeyboardActionWorkDayActivity::class.java)
        assertEquals("DEF4G56", keyboard.supportActionBar!!.subtitle)
        // A fresh keyboard marks tile 0 with a background and tile 3 without one. After tile 3 is
        // recorded the marks swap, so the mark follows the last stored action.
        assertNotNull(keyboard.tile(0).background)
        assertNull(keyboard.tile(3).background)
        // Tile 3 stores action 17 at the head of the work-day timeline and queues one request.
        keyboard.tile(3).performClick()
        assertEquals(17, TimelineWorkDayStorage(context).getTimeLineWorkDay()[0].acoes!![0].idAcao)
        assertEquals(1, RequestPendingStorage(context).quantityRequestPending())

        keyboard = launch(KeyboardActionWorkDayActivity::class.java)
        assertNull(keyboard.tile(0).background)
        assertNotNull(keyboard.tile(3).background)
        // Tile 5 ends the trip. It finishes the keyboard, marks fimViagem, leaves two pending
        // requests and clears the trip in progress, the trip form storage and the "workDayDrivers"
        // key in the "ftalk" preferences.
        keyboard.tile(5).performClick()
        assertTrue(keyboard.isFinishing)
        assertTrue(TimelineWorkDayStorage(context).getTimeLineWorkDay()[0].acoes!![0].fimViagem)
        assertEquals(2, RequestPendingStorage(context).quantityRequestPending())
        assertNull(TripInProgressWorkDayStorage(context).getWorkDayTripInProgress())
        assertNull(TripWorkDayStorage(context).getWorkDayStorage())
        assertFalse(context.getSharedPreferences("ftalk", 0).contains("workDayDrivers"))

        val home = launch(HomeActivity::class.java)
        // Page 2 of the home pager holds the work-day trip list. It loads from the server, so the
        // queue is drained before row 0 is read.
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 2
        waitQueue()
        val row = home.findViewById<RecyclerView>(R.id.workDayFragmentList).item(0)
        assertEquals("2 ações", row.findViewById<TextView>(R.id.itemHomeDetail).text.toString())
    }

    @Test
    fun vehicleListComesAfterTheUserLeftAndReturnedFiltersAsTheUserTypesAndAnEmptyListShowsTheEmptyView() {
        login("motorista")
        // The server's dispatcher answers inside synchronized(estado). Holding that lock here
        // means the vehicle-list answer cannot arrive until the screen has been paused and
        // stopped, that is, after the user left.
        val screen = synchronized(server.estado) { Robolectric.buildActivity(SelectVehicleWorkDay::class.java).setup().pause().stop() }
        screen.restart().resume()
        val select = screen.get()
        waitQueue()
        val list = select.findViewById<RecyclerView>(R.id.selectVehicleRecyclerview)
        assertEquals(3, list.adapter!!.itemCount)
        val search = select.findViewById<Toolbar>(R.id.selectVehicleToolbar).menu.findItem(R.id.menuSearch)
        (search.actionView as SearchView).setQuery("actros", false)
        assertEquals(1, list.adapter!!.itemCount)
        list.item(0).performClick()
        // The chosen vehicle comes back as a serializable ModelVehicles under
        // Parameters.VEHICLE.toString().
        val chosen = shadowOf(select).resultIntent.getSerializableExtra(Parameters.VEHICLE.toString())
        assertEquals("GHI7J89", (chosen as ModelVehicles).placa)
        assertEquals(View.GONE, select.findViewById<View>(R.id.selectVehicleEmpty).visibility)

        // An empty list swaps the list for the empty view, which was GONE while rows existed.
        select.setListVehicles(listOf())
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.selectVehicleEmpty).visibility)
    }

    @Test
    fun aFailedLocationLeavesTheFormOpen() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        login("motorista")
        // Only create() runs here, so the client can be replaced before start() and before any
        // location request reaches it.
        val form = Robolectric.buildActivity(CreateTripWorkDayActivity::class.java).create()
        val client = FusedLocationProviderClient::class.java
        // The proxy answers every method with a failed task, so the last-location request fails.
        val failing = Proxy.newProxyInstance(client.classLoader, arrayOf(client)) { _, _, _ ->
            Tasks.forException<Location>(IllegalStateException("location settings unavailable"))
        }
        // The private field is set after create(), so any value assigned in onCreate is
        // overwritten.
        CreateTripWorkDayActivity::class.java.getDeclaredField("mFusedLocationClient").apply { isAccessible = true }.set(form.get(), failing)
        form.start().resume().visible()
        // Idling runs the task's failure callback. The form must still be open afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(form.get().isFinishing)
    }

    @Test
    fun twoDriverFormLogsTheSecondDriverInAndShowsHisName() {
        val create = openForm().get()
        create.findViewById<View>(R.id.createWorkDayTwoDriver).performClick()
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.createLayoutSelectDriver).visibility)
        // Credentials of a seeded second driver. The verify tap sends them to the server, and the
        // answer arrives during waitQueue.
        create.findViewById<TextView>(R.id.usernameLogin).text = "carlos"
        create.findViewById<TextView>(R.id.passwordLogin).text = "123456"
        create.findViewById<View>(R.id.createTripVerifyDriver).performClick()
        waitQueue()
        // On success the form shows the driver's name, swaps the login section for the
        // selected-driver section and stores the second driver (id 3).
        assertEquals("Carlos Lima", create.findViewById<TextView>(R.id.createDriverSelected).text.toString())
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.layoutDriverSelected).visibility)
        assertEquals(View.GONE, create.findViewById<View>(R.id.createLayoutSelectDriver).visibility)
        assertEquals(3, UserTwoDriverStorage(context).getUserTwoDriver()!!.id)
    }

    @Test
    fun startWithoutAVehicleMarksItsDividerAndAlerts() {
        val create = openForm().get()
        // With no vehicle chosen, the form colors the vehicle divider with errorForm, shows the
        // fill-in alert and queues no request (sizeList 0).
        create.findViewById<View>(R.id.createTripButtonStart).performClick()
        assertEquals(context.getColor(R.color.errorForm), create.color(R.id.createTripDividervehicles))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            context.getString(R.string.mensagemPreenchaFormulario),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        assertEquals(0, applicationQueueRequest!!.sizeList)
    }

    @Test
    fun atFourAssistantsTheOptionToAddMoreHides() {
        val form = openForm()
        val create = form.get()
        create.findViewById<View>(R.id.layoutSelectAssistent).performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        form.pause()
        val select = launch(SelectAssistentWorkDay::class.java, pick.intent)
        waitQueue()
        val list = select.findViewById<ListView>(R.id.selectAssistentListView)
        // Five rows are tapped (0 to 4), but only four stay checked: the fifth tap is refused.
        for (i in 0..4) list.performItemClick(list, i, 0)
        assertEquals(4, list.checkedItemCount)
        assertFalse(list.isItemChecked(4))
        select.findViewById<View>(R.id.selectAssistentButtonConfirm).performClick()
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        form.resume()

        val option = create.findViewById<View>(R.id.layoutSelectAssistent)
        // With four assistants chosen, the option to add more is hidden.
        assertEquals(View.GONE, option.visibility)
        val chosen = create.findViewById<RecyclerView>(R.id.recyclerviewAssistent)
        assertEquals(4, chosen.adapter!!.itemCount)
        // Tapping a chosen assistant removes it, so the count drops to 3 and the add option shows
        // again.
        chosen.item(0).performClick()
        assertEquals(View.VISIBLE, option.visibility)
        assertEquals(3, chosen.adapter!!.itemCount)
    }
}
