/*
 * Lets the user pick assistants for the work-day trip from a list the server sends. onCreate
 * registers the response listener on the application request queue before it queues
 * RequestGetAssistentsWorkDay, so the answer finds a listener. The answer fills assistents and the
 * ListView, and rows whose id is in assistentesJornada start checked. assistents and the ListView
 * rows share positions, and the confirm button relies on that to turn checked positions into
 * models. Pending requests are cancelled when the screen pauses.
 */
package com.quanono.ftalk.ui.activity.workday

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.Parameters
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.assistentesJornada
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.model.ModelAssistent
import com.quanono.ftalk.network.request.RequestGetAssistentsWorkDay
import com.quanono.ftalk.ui.alert.AlertManager
import com.google.gson.Gson

/**
 * Picks up to four of the server's assistants for the work-day trip; those already chosen start
 * checked. The choice goes back as JSON under Parameters.ASSISTENT.
 */
class SelectAssistentWorkDay : AppCompatActivity() {

    /**
     * Lazy, so the lookup runs only after setContentView has inflated the layout.
     */
    private val listViewAssistent: ListView by lazy { findViewById(R.id.selectAssistentListView) }
    /**
     * Kept in the same order as the list rows: index i here is row i of the ListView.
     */
    private val assistents = mutableListOf<ModelAssistent>()
    private val alertManager: AlertManager by lazy { AlertManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_assistent_work_day)
        setupQueueRequest()
        setupToolbar()
        setupListAssistent()
        setupButtonConfirm()
        getApplicationQueueRequest()?.addRequestQueue(RequestGetAssistentsWorkDay())
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.selectAssistentToolbar))
        title = getString(R.string.ajudantes)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // A fifth check is undone
    private fun setupListAssistent() {
        // The listener runs after the tap has toggled the row, so a count above four means this
        // tap made a fifth check. Example: with four checked, tapping a fifth gives 5, and the row
        // is set back to unchecked. Unchecking never trips the limit.
        listViewAssistent.setOnItemClickListener { _, _, position, _ ->
            if (listViewAssistent.checkedItemCount > 4) {
                listViewAssistent.setItemChecked(position, false)
            }
        }
    }

    private fun setupButtonConfirm() {
        findViewById<Button>(R.id.selectAssistentButtonConfirm).setOnClickListener {
            // A SparseBooleanArray keyed by row; get(index) is false for rows never checked.
            val checked = listViewAssistent.checkedItemPositions
            val selected = assistents.filterIndexed { index, _ -> checked.get(index) }
            // Gson serializes the chosen models under the string form of Parameters.ASSISTENT;
            // with nothing checked the JSON is an empty array.
            setResult(Activity.RESULT_OK, Intent().putExtra(Parameters.ASSISTENT.toString(), Gson().toJson(selected)))
            finish()
        }
    }

    private fun setupQueueRequest() {
        // Any failed response shows an error alert with the server's message or a generic text;
        // successful responses of other request types are ignored.
        getApplicationQueueRequest()?.setOnResponseListener { response, requestType ->
            if (!response.status) {
                alertManager.showAlert(
                    AlertType.ERROR,
                    null,
                    response.msg ?: getString(R.string.algoErradoAconteceu)
                )
            } else if (requestType == RequestType.WORK_DAY_ASSISTENTS) {
                // responseRequest turns the response data into the assistant models.
                setListAssistent(RequestGetAssistentsWorkDay.responseRequest(response.data))
            }
        }
    }

    private fun setListAssistent(list: List<ModelAssistent>) {
        // The list is replaced, not appended to, so indexes stay aligned with the new adapter.
        assistents.clear()
        assistents.addAll(list)
        listViewAssistent.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, list.map { it.nome })
        // Checks are set after the adapter is attached, matching by id against assistentesJornada,
        // not by object.
        list.forEachIndexed { index, assistent ->
            listViewAssistent.setItemChecked(index, assistentesJornada.any { it.id == assistent.id })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // Requests still running are cancelled whenever the screen leaves the foreground.
        getApplicationQueueRequest()?.cancelRequests()
    }
}
