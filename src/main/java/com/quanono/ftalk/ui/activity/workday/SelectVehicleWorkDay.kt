/*
 * Lets the user pick a vehicle from a list loaded through the application request queue, then
 * returns it to the calling screen as the activity result. onCreate registers the response
 * listener before queuing the vehicle request, and the list shows skeleton placeholders until
 * setListVehicles fills the shared vehicles list and tells the adapter. Typing in the search menu
 * filters the adapter, and tapping an item finishes with that vehicle. onPause cancels pending
 * requests, and onRestart sends the request again if no list has been applied yet.
 */
package com.quanono.ftalk.ui.activity.workday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.Parameters
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.extension.setup
import com.quanono.ftalk.model.ModelVehicles
import com.quanono.ftalk.network.request.RequestGetVehiclesWorkDay
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.component.EmptyList
import com.quanono.ftalk.ui.recyclerview.adapter.ListVehicleWorkDayAdapter

class SelectVehicleWorkDay: AppCompatActivity() {

    /**
     * Resolved lazily, so it can only be read after setContentView in onCreate has inflated the
     * layout.
     */
    private val listViewVehicle: RecyclerView by lazy { findViewById(R.id.selectVehicleRecyclerview) }
    /**
     * The same list instance is handed to the adapter, and setListVehicles changes it in place
     * rather than replacing the reference.
     */
    private val vehicles = mutableListOf<ModelVehicles>()
    private lateinit var adapter: ListVehicleWorkDayAdapter
    private lateinit var skeleton: Skeleton
    internal val alertManager: AlertManager by lazy {
        AlertManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle_work_day)
        // The listener is registered before the request is queued, so the response has a handler
        // when it arrives.
        setupQueueRequest()
        setupToolbar()
        setupRequestVehicle()
        setupListVehicle()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.selectVehicleToolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.veiculo)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupListVehicle() {
        // setListVehicles uses both adapter and skeleton, which are only assigned here.
        adapter = ListVehicleWorkDayAdapter(this, vehicles)
        listViewVehicle.adapter = adapter

        // Shows 15 placeholder rows using the item_vehicle layout until setListVehicles calls
        // showOriginal.
        skeleton = listViewVehicle.applySkeleton(
            R.layout.item_vehicle,
            15
        )
        skeleton.setup(this)
        skeleton.showSkeleton()

        adapter.setOnClickListener { vehicle ->
            selectVehicle(vehicle)
        }
    }

    /**
     * The caller reads the vehicle from the result intent under the Parameters.VEHICLE key, with
     * RESULT_OK.
     */
    private fun selectVehicle(vehicle: ModelVehicles) {
        val intent = Intent()
        intent.putExtra(Parameters.VEHICLE.toString(), vehicle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun setupRequestVehicle() {
        getApplicationQueueRequest()?.addRequestQueue(RequestGetVehiclesWorkDay())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Returns false for every item, including home after finishing.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menuInflater.inflate(R.menu.menu_search, menu)
            searchVehicles(menu)
        }
        return true
    }

    private fun searchVehicles(menu: Menu) {
        val itemSearch = menu.findItem(R.id.menuSearch)
        val searchVehicle = itemSearch.actionView as SearchView
        searchVehicle.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Filters the adapter on each change of the query text, and a null text leaves the
            // filter as it is.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    adapter.filterItens(newText)
                }
                return false
            }
        })
    }

    private fun setupQueueRequest() {
        getApplicationQueueRequest()?.setOnResponseListener { response, requestType ->
            if (response.status) {
                when (requestType) {
                    RequestType.WORK_DAY_VEHICLES -> {
                        // Other request types reach the empty branch and are ignored, and the
                        // parsed list may be null.
                        val listaVehicle = RequestGetVehiclesWorkDay.responseRequest(response.data)
                        setListVehicles(listaVehicle)
                    } else -> {}
                }
            } else {
                alertManager.showAlert(
                    AlertType.ERROR,
                    null,
                    response.msg ?: resources.getString(R.string.algoErradoAconteceu)
                )
                runOnUiThread {
                    // Fecha a tela 3s depois de exibir o erro
                    Handler().postDelayed({
                        finish()
                    }, 3000)
                }
            }
        }
    }

    internal fun setListVehicles(listaVehicle: List<ModelVehicles>?) {
        runOnUiThread {
            // A null or empty list only shows the EmptyList view and leaves the previous vehicles
            // in place, while a non-empty list replaces them all. In both cases the skeleton is
            // hidden afterwards.
            if (listaVehicle.isNullOrEmpty()) {
                findViewById<EmptyList>(R.id.selectVehicleEmpty).visibility = View.VISIBLE
            } else {
                findViewById<EmptyList>(R.id.selectVehicleEmpty).visibility = View.GONE
                vehicles.clear()
                vehicles.addAll(listaVehicle)
                adapter.notifyDataSetChanged()
            }
            skeleton.showOriginal()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pending requests are cancelled on every pause. The request is queued in onCreate, and
        // again in onRestart while the vehicles haven't arrived.
        getApplicationQueueRequest()?.cancelRequests()
    }

    override fun onRestart() {
        super.onRestart()
        // The skeleton still showing means no list was applied, so the listener and request are
        // set up again after onPause cancelled them.
        if (skeleton.isSkeleton()) {
            setupQueueRequest()
            setupRequestVehicle()
        }
    }
}
