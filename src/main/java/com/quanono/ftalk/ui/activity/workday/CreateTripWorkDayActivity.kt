/*
 * Lets the user start a work-day trip by choosing a vehicle, up to a handful of assistants and,
 * optionally, a logged-in second driver, then sends a start request with the device's last known
 * location. The vehicle and assistant pickers are separate activities whose results come back
 * through onActivityResult, and the chosen assistants live in the shared assistentesJornada list.
 * Both network calls go through applicationQueueRequest: they are queued here, and the listener
 * registered in onResume routes each response by RequestType to the start or second-driver
 * handler. The second driver is kept in UserTwoDriverStorage between login and start, and
 * requestAddInitWorkDay reads the driver id back from there. onResume also checks Play services
 * and location permission before reading the location into latitude and longitude.
 */
package com.quanono.ftalk.ui.activity.workday

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.Parameters
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.extension.assistentesJornada
import com.quanono.ftalk.model.ModelAssistent
import com.quanono.ftalk.model.ModelDriver
import com.quanono.ftalk.model.ModelVehicles
import com.quanono.ftalk.model.ModelWorkDay
import com.quanono.ftalk.network.request.RequestPostStartWorkDay
import com.quanono.ftalk.network.request.RequestPostTwoDriverWorkDay
import com.quanono.ftalk.permission.PermissionService
import com.quanono.ftalk.storage.DriverWorkDayStorage
import com.quanono.ftalk.storage.TimelineWorkDayStorage
import com.quanono.ftalk.storage.TripInProgressWorkDayStorage
import com.quanono.ftalk.storage.TripWorkDayStorage
import com.quanono.ftalk.storage.UserTwoDriverStorage
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.recyclerview.adapter.ListAssistentSelectedAdapter
import com.quanono.ftalk.utils.currentTimestamp
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.TimeZone

class CreateTripWorkDayActivity : AppCompatActivity() {

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult to tell
     * which picker returned a result.
     */
    private val KEY_SELECT_VEHICLE = 6260
    private val KEY_SELECT_ASSISTENT = 6261
    /**
     * Filled from UserTwoDriverStorage inside requestAddInitWorkDay, not from the UI, so it
     * reflects whatever second driver is stored at that moment.
     */
    private var driverSelected: ModelDriver? = null
    private var vehicleSelected: ModelVehicles? = null
    /**
     * Set to true by either two-driver branch and to false by selectedOnDriver; it is sent with
     * the start request and decides whether a missing driver id blocks the start.
     */
    private var doisMotoristas: Boolean? = false
    private lateinit var adapter: ListAssistentSelectedAdapter
    /**
     * Both stay null until a location fix arrives in onResume and are sent as they are, so
     * starting before any fix sends null coordinates.
     */
    private var latitude: String? = null
    private var longitude: String? = null
    /**
     * This instance is used only to clear the stored second driver once the trip has started; the
     * other methods create their own storage objects.
     */
    private val twoDriverStorage = UserTwoDriverStorage(this)
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private val alertManager: AlertManager by lazy { AlertManager(this) }
    private val listAssistent: RecyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerviewAssistent) }
    /**
     * Rebuilt from assistentesJornada right before each start request, so it always mirrors the
     * current selection.
     */
    private val assistentIds = mutableListOf<Int>()

    /**
     * Only click and text listeners are wired here; the response listener and the location read
     * happen in onResume, so they run again each time the screen returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_trip_work_day)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupButtonSelectVehicles()
        setupSelectAssistent()
        setupToolbar()
        setupChooseDriver()
        setupChangeDriver()
        setupStartTripWorkDay()
        setupCancelTripWorkDay()
        setupButtonVerifyDriver()
        validationChangeErrorUsername()
        validationChangeErrorPassword()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.workDayTripToolbar))
        title = getString(R.string.novaViagem)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * One driver hides both driver panels and wipes the login form; two drivers shows the stored
     * driver's name if one exists, otherwise the login form.
     */
    private fun setupChooseDriver() {
        findViewById<RadioGroup>(R.id.createWorkDayDriver).setOnCheckedChangeListener { group, _ ->
            when(group.checkedRadioButtonId) {
                R.id.createWorkDayOneDriver -> selectedOnDriver()
                R.id.createWorkDayTwoDriver -> {
                    if(UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()) {
                        Log.e("DEV_LOG", "tem motoristas ${UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()}")
                        showDriverLoginOk()
                    } else {
                        Log.e("DEV_LOG", "tem motoristas ${UserTwoDriverStorage(this@CreateTripWorkDayActivity).hasUserTwoDriver()}")
                        showLoginDriver()
                    }
                }
            }
        }
    }

    private fun selectedOnDriver() {
        doisMotoristas = false
        findViewById<ConstraintLayout>(R.id.createLayoutSelectDriver).visibility = GONE
        findViewById<ConstraintLayout>(R.id.layoutDriverSelected).visibility = GONE
        findViewById<TextInputEditText>(R.id.usernameLogin).text?.clear()
        findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = null
        findViewById<TextInputEditText>(R.id.passwordLogin).text?.clear()
        findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = null
    }

    private fun showLoginDriver() {
        doisMotoristas = true
        findViewById<ConstraintLayout>(R.id.createLayoutSelectDriver).visibility = VISIBLE
    }

    /**
     * Used when a second driver is already stored, so no new login is needed and only the name
     * panel is shown.
     */
    private fun showDriverLoginOk() {
        doisMotoristas = true
        findViewById<ConstraintLayout>(R.id.createLayoutSelectDriver).visibility = GONE
        findViewById<ConstraintLayout>(R.id.layoutDriverSelected).visibility = VISIBLE
        val textDriverName = UserTwoDriverStorage(this).getUserTwoDriver()?.nome
        findViewById<TextView>(R.id.createDriverSelected).text = textDriverName
    }

    /**
     * Sends the second driver's credentials; a successful reply reaches
     * onPostRequestWorkDayTwoDriver through the queue listener.
     */
    private fun setupButtonVerifyDriver() {
        findViewById<Button>(R.id.createTripVerifyDriver).setOnClickListener {
            validateParams()
        }
    }

    /**
     * Live feedback while typing: the required-field error disappears once the field has text and
     * comes back if it is emptied.
     */
    private fun validationChangeErrorUsername() {
        findViewById<TextInputEditText>(R.id.usernameLogin).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = null
                } else {
                    findViewById<TextInputLayout>(R.id.usernameLoginLayout).error =
                        getString(R.string.alertCampoObrigatorio)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun validationChangeErrorPassword() {
        findViewById<TextInputEditText>(R.id.passwordLogin).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = null
                } else {
                    findViewById<TextInputLayout>(R.id.passwordLoginLayout).error =
                        getString(R.string.alertCampoObrigatorio)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Both fields are checked independently so both errors appear together. Username is checked
     * last, so when both are blank it is the one that ends up focused. isNullOrBlank treats
     * whitespace as empty, so a password of "  " clears the live error but still fails here.
     */
    private fun validateParams() {
        val password = "${findViewById<TextInputEditText>(R.id.passwordLogin).text}"
        val usuario = "${findViewById<TextInputEditText>(R.id.usernameLogin).text}"
        var isError = false

        if (findViewById<TextInputEditText>(R.id.passwordLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.passwordLoginLayout).requestFocus()
            isError = true
        }

        if (findViewById<TextInputEditText>(R.id.usernameLogin).text.isNullOrBlank()) {
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = getString(R.string.alertCampoObrigatorio)
            findViewById<TextInputLayout>(R.id.usernameLoginLayout).requestFocus()
            isError = true
        }

        // The request is queued only when both fields pass; otherwise a single alert asks the user
        // to complete the form.
        if (isError) {
            AlertManager(this).showAlert(AlertType.ERROR, null, getString(R.string.mensagemPreenchaFormulario))
        } else {
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(
                RequestPostTwoDriverWorkDay(usuario, password)
            )
        }
    }

    /**
     * Deleting the stored driver means requestAddInitWorkDay finds no driver id until a new login
     * succeeds.
     */
    private fun setupChangeDriver() {
        findViewById<CardView>(R.id.createDriverButtonChange).setOnClickListener {
            UserTwoDriverStorage(this@CreateTripWorkDayActivity).deleteUserTwoDriver()
            findViewById<ConstraintLayout>(R.id.layoutDriverSelected).visibility = GONE
            findViewById<ConstraintLayout>(R.id.createLayoutSelectDriver).visibility = VISIBLE
        }
    }

    private fun setupButtonSelectVehicles() {
        findViewById<ConstraintLayout>(R.id.workDayTripSelectCar).setOnClickListener {
            val intent = Intent(this@CreateTripWorkDayActivity, SelectVehicleWorkDay::class.java)
            startActivityForResult(intent, KEY_SELECT_VEHICLE)
        }
    }

    /**
     * The shared assistant list is replaced with a new empty list each time the screen is created,
     * so selections made elsewhere do not carry into a new trip.
     */
    private fun setupSelectAssistent() {
        assistentesJornada = ArrayList()
        findViewById<ConstraintLayout>(R.id.layoutSelectAssistent).setOnClickListener {
            chamaSelectAssistent()
        }
    }

    private fun chamaSelectAssistent() {
        val intent = Intent(this@CreateTripWorkDayActivity, SelectAssistentWorkDay::class.java)
        startActivityForResult(intent, KEY_SELECT_ASSISTENT)
    }

    private fun setupStartTripWorkDay() {
        findViewById<Button>(R.id.createTripButtonStart).setOnClickListener {
            requestAddInitWorkDay()
        }
    }

    private fun setupCancelTripWorkDay() {
        findViewById<CardView>(R.id.createTripButtonCancel).setOnClickListener {
            finish()
        }
    }

    /**
     * The vehicle comes back as a Serializable extra and the assistants as a JSON string that Gson
     * decodes into a list; cancelled results or a null Intent are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == KEY_SELECT_VEHICLE && resultCode == Activity.RESULT_OK && data != null) {
            val retorno = data.getSerializableExtra(Parameters.VEHICLE.toString()) as ModelVehicles
            vehicleSelected = retorno
            findViewById<TextView>(R.id.workDayTripVehicleSelected).text =
                "${retorno.descricao}-${retorno.placa}"
        }
        if (requestCode == KEY_SELECT_ASSISTENT && resultCode == Activity.RESULT_OK && data != null) {
            val assistent: List<ModelAssistent> = Gson().fromJson(
                data.getStringExtra(Parameters.ASSISTENT.toString()),
                object : TypeToken<List<ModelAssistent>>() {}.type
            )
            configuraActivityResultAjudante(assistent)
        }
    }

    /**
     * Replaces rather than appends to the shared list, then builds a fresh adapter over it. A tap
     * on an item removes it and rechecks the limit: with 4 chosen the selector is hidden, and
     * removing one leaves 3 and shows it again.
     */
    private fun configuraActivityResultAjudante(listaRetorno: List<ModelAssistent>) {
        assistentesJornada.clear()
        assistentesJornada.addAll(listaRetorno)
        adapter = ListAssistentSelectedAdapter(this@CreateTripWorkDayActivity, assistentesJornada)
        listAssistent.adapter = adapter
        adapter.setOnClickListener {
            assistentesJornada.remove(it)
            adapter.notifyDataSetChanged()
            validationListAssistentToShowOptionSelect(assistentesJornada)
        }
        validationListAssistentToShowOptionSelect(assistentesJornada)
    }

    // The selection option is only offered while fewer than four assistants are chosen
    private fun validationListAssistentToShowOptionSelect(listSelectedAssistent: List<ModelAssistent>) {
        if (listSelectedAssistent.size < 4) {
            findViewById<ConstraintLayout>(R.id.layoutSelectAssistent).visibility = VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.layoutSelectAssistent).visibility = GONE
        }
    }

    /**
     * Clears the stored second driver, saves the trip in progress, its drivers and a timeline
     * entry, then opens KeyboardActionWorkDayActivity and finishes this screen so Back does not
     * return to the form.
     */
    private fun onPostRequestWorkDayStart(startedTripWorkDay: ModelWorkDay) {
        twoDriverStorage.deleteUserTwoDriver()
        TripInProgressWorkDayStorage(this@CreateTripWorkDayActivity).saveWorkDayTripInProgress(startedTripWorkDay)
        DriverWorkDayStorage(this@CreateTripWorkDayActivity)
            .saveDrivers(startedTripWorkDay.motoristaSelecionadoId)
        TimelineWorkDayStorage(this@CreateTripWorkDayActivity).addItemTimeLineWorkDay(startedTripWorkDay)
        TripWorkDayStorage(this@CreateTripWorkDayActivity).saveWorkDayStorage(14)
        DriverWorkDayStorage(this@CreateTripWorkDayActivity).saveDrivers(startedTripWorkDay.motoristaSelecionadoId)
        assistentesJornada.clear()
        val intent = Intent(this@CreateTripWorkDayActivity, KeyboardActionWorkDayActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * The panels are swapped on the UI thread; the driver is saved and then read back so the shown
     * name comes from storage.
     */
    private fun onPostRequestWorkDayTwoDriver(twoDriverWorkDay: ModelDriver) {
        runOnUiThread {
            findViewById<ConstraintLayout>(R.id.createLayoutSelectDriver).visibility = GONE
            findViewById<ConstraintLayout>(R.id.layoutDriverSelected).visibility = VISIBLE
        }
        UserTwoDriverStorage(this@CreateTripWorkDayActivity).saveUserTwoDriver(twoDriverWorkDay)
        val textDriverName = UserTwoDriverStorage(this@CreateTripWorkDayActivity).getUserTwoDriver()?.nome
        findViewById<TextView>(R.id.createDriverSelected).text = textDriverName
    }

    /**
     * True only when both fine and coarse location are granted; either one missing sends onResume
     * down the permission request path.
     */
    private fun checkPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this@CreateTripWorkDayActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
            this@CreateTripWorkDayActivity,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for both location permissions with request code 1188, which onRequestPermissionsResult
     * matches.
     */
    private fun setupVerifyAcessPermission() {
        val permission: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        PermissionService(this@CreateTripWorkDayActivity, 1188)
            .verifyPermissions(permission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers an empty result array
        if (requestCode == 1188 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result, fine location, is checked. When it is granted, onResume runs
            // again to register the listener and read the location; a denial or any other request
            // code closes the screen.
            onResume()
        } else {
            finish()
        }
    }

    /**
     * Collects assistant ids and reads the second driver from storage, then validates. A missing
     * vehicle marks its divider red. In two-driver mode with no stored driver, the driver divider
     * is marked and both login fields show errors, followed by one alert. In one-driver mode the
     * driver id is not checked, and whatever storage holds is sent.
     */
    private fun requestAddInitWorkDay() {
        validacaoIdsAssistentesJornada()
        driverSelected = UserTwoDriverStorage(this@CreateTripWorkDayActivity).getUserTwoDriver()
        val vehicle = vehicleSelected?.id
        val driver = driverSelected?.id
        // The device's default time zone id is sent together with the timestamp.
        val timezone = TimeZone.getDefault().id
        val timestamp = currentTimestamp
        var isError = false

        if (vehicle == null) {
            findViewById<View>(R.id.createTripDividervehicles).setBackgroundResource(R.color.errorForm)
            isError = true
        }

        if (doisMotoristas == true) {
            if (driver == null) {
                findViewById<View>(R.id.workDayDriverDivider).setBackgroundResource(R.color.errorForm)
                findViewById<TextInputLayout>(R.id.passwordLoginLayout).error = getString(R.string.alertCampoObrigatorio)
                findViewById<TextInputLayout>(R.id.passwordLoginLayout).requestFocus()
                findViewById<TextInputLayout>(R.id.usernameLoginLayout).error = getString(R.string.alertCampoObrigatorio)
                findViewById<TextInputLayout>(R.id.usernameLoginLayout).requestFocus()
                isError = true
            }
        }

        if (isError) {
            AlertManager(this@CreateTripWorkDayActivity)
                .showAlert(AlertType.ERROR,
                    getString(R.string.titleFormularioCamposObrigatorio),
                    getString(R.string.mensagemPreenchaFormulario))
        } else {
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(
                RequestPostStartWorkDay(
                    vehicle,
                    driver,
                    doisMotoristas,
                    timestamp,
                    latitude,
                    longitude,
                    timezone,
                    assistentIds.toList()
                )
            )
        }
    }

    /**
     * The list is cleared first, so repeated start attempts never pile up duplicate ids.
     */
    private fun validacaoIdsAssistentesJornada() {
        assistentIds.clear()
        if (assistentesJornada.isNotEmpty()) {
            assistentesJornada.forEach {
                assistentIds.add(it.id)
            }
        }
    }

    /**
     * The Up button closes the screen; other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Responses are dispatched by RequestType; any other type with a true status is ignored. A
     * failed response shows the server message, or a generic message when none is given.
     */
    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { responseRequest, requestType ->
            if (responseRequest.status) {
                when (requestType) {
                    RequestType.WORK_DAY_START_TRIP -> {
                        val responseStartedTripWorkDay =
                            RequestPostStartWorkDay.responseRequest(responseRequest.data)
                        onPostRequestWorkDayStart(responseStartedTripWorkDay)
                    }
                    RequestType.WORK_DAY_TWO_DRIVER -> {
                        val responseWorkDayTwoDriver =
                            RequestPostTwoDriverWorkDay.responseRequest(responseRequest.data)
                        onPostRequestWorkDayTwoDriver(responseWorkDayTwoDriver)
                    }
                    else -> return@setOnResponseListener
                }
            } else {
                alertManager.showAlert(
                    AlertType.ERROR,
                    null,
                    responseRequest.msg ?: resources.getString(R.string.algoErradoAconteceu)
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pending requests from this screen are cancelled when it leaves the foreground; onResume
        // registers the listener again.
        applicationQueueRequest?.cancelRequests()
    }

    override fun onResume() {
        super.onResume()
        setupQueueRequest()

        // A missing, disabled or outdated Play services install shows the library's error dialog
        // with request code 1147, and cancelling that dialog closes the screen. Other result codes
        // continue to the location step.
        val googleAPI = GoogleApiAvailability.getInstance()
        val resultCode = googleAPI.isGooglePlayServicesAvailable(this)
        if (
            resultCode == ConnectionResult.SERVICE_MISSING ||
            resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            resultCode == ConnectionResult.SERVICE_DISABLED
        ) {
            googleAPI.getErrorDialog(
                this,
                resultCode,
                1147,
                DialogInterface.OnCancelListener { finish() })?.show()
        }

        // The location arrives asynchronously, and it may be null when the device has no cached
        // fix or the task fails. In that case latitude and longitude keep their previous values.
        if (checkPermission()) {
            // Passing the activity scopes the completion listener to this screen's lifecycle in
            // the Tasks API.
            mFusedLocationClient.lastLocation.addOnCompleteListener(this) { task ->
                val location = if (task.isSuccessful) task.result else null
                if (location != null) {
                    latitude = location.latitude.toString()
                    longitude = location.longitude.toString()
                }
            }
        } else {
            // Without both permissions no location is read now; the outcome arrives in
            // onRequestPermissionsResult.
            setupVerifyAcessPermission()
        }
    }
}
