/*
 * Lets the user pick group participants from the stored contacts, in one of two modes chosen by
 * whether a JSON list arrived in the "listParticipants" intent extra. onCreate runs setupIntent
 * before setupToolbar and setupFAB because both read newGroup(), which depends on that parsed
 * list. Taps on the contact list toggle a contact in contactsSelected, and taps on the selected
 * list remove it. Both adapters share that list, so both are refreshed after every change. The
 * floating button either passes the selection as JSON to FinishDetailGroupActivity or returns it
 * to the caller as an activity result.
 */
package com.quanono.ftalk.ui.activity.group

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactGroupAdapter
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactSelectedGroupAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GroupParticipantsActivity : AppCompatActivity() {

    /**
     * Both adapters hold this same list instance, so changes made here show up in each once it is
     * notified.
     */
    private val contactsSelected: MutableList<ModelContact> = mutableListOf()
    private val contacts: MutableList<ModelContact> = mutableListOf()
    /**
     * Stays empty when creating a group. When editing, it holds the caller's participants and is
     * also handed to the contact adapter.
     */
    private val listContactsSelectedsParams: MutableList<ModelContact> = mutableListOf()

    /**
     * The lazy adapter keeps a reference to the contacts list, so contacts added later by
     * setupGetListContact are still shown.
     */
    private val adapterContacts: ListContactGroupAdapter by lazy {
        ListContactGroupAdapter(this, contacts, contactsSelected, listContactsSelectedsParams)
    }

    private val adapterContactsSelected: ListContactSelectedGroupAdapter by lazy {
        ListContactSelectedGroupAdapter(this, contactsSelected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_participants)

        setupIntent()
        setupToolbar()
        // Contacts are loaded before setupRecyclerView first touches the lazy adapters and
        // attaches them.
        setupGetListContact()
        setupRecyclerView()
        setupFAB()
    }

    private fun setupIntent() {
        intent?.apply {
            getStringExtra("listParticipants")?.apply {
                val listParticipants: List<ModelContact> = Gson().fromJson(
                    this,
                    object : TypeToken<List<ModelContact>>() {}.type
                )
                listContactsSelectedsParams.addAll(listParticipants)
            }
        }
    }

    private fun setupFAB() {
        if (newGroup()) {
            findViewById<FloatingActionButton>(R.id.groupParticipantsNextStage).setImageResource(R.drawable.ic_arrow_next_white)
        } else {
            findViewById<FloatingActionButton>(R.id.groupParticipantsNextStage).setImageResource(R.drawable.ic_check_white)
        }

        findViewById<FloatingActionButton>(R.id.groupParticipantsNextStage).setOnClickListener {
            if (newGroup()) {
                // With an empty selection the user gets an error alert and stays on this screen.
                if (contactsSelected.size > 0) {
                    val intent = Intent(this, FinishDetailGroupActivity::class.java)
                    intent.putExtra("params", Gson().toJson(contactsSelected))
                    startActivity(intent)
                } else {
                    AlertManager(this).showAlert(
                        AlertType.ERROR,
                        getString(R.string.novoGrupoSubtituloToolbar),
                        getString(R.string.mensagemSelecioneParticipantes)
                    )
                }
            } else {
                // Editing mode returns RESULT_OK with the selection as JSON under
                // "contactsSelected", even when the selection is empty.
                val intent = Intent()
                intent.putExtra("contactsSelected", Gson().toJson(contactsSelected))
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun setupGetListContact() {
        ContactStorage(this).getContacts()?.apply {
            contacts.addAll(this)
        }
    }

    private fun setupRecyclerView() {
        adapterContacts.setOnClickListener { modelContact ->
            verifyContactPressed(modelContact)
        }
        findViewById<RecyclerView>(R.id.groupParticipantsListContacts).adapter = adapterContacts

        adapterContactsSelected.setOnClickListener { modelContact ->
            removeContactListContactSelected(modelContact)
        }
        findViewById<RecyclerView>(R.id.groupParticipantsListContactsSelected).adapter = adapterContactsSelected
    }

    private fun removeContactListContactSelected(contact: ModelContact) {
        // remove and contains match a contact by ModelContact equality.
        contactsSelected.remove(contact)

        notifyLists()
    }

    private fun verifyContactPressed(contact: ModelContact) {
        // A tap toggles the contact. Tapping an already selected contact removes it, just as
        // tapping it in the selected list does.
        if (contactsSelected.contains(contact)) {
            removeContactListContactSelected(contact)
        } else {
            contactsSelected.add(contact)
        }

        notifyLists()
    }

    private fun notifyLists() {
        adapterContacts.notifyDataSetChanged()
        adapterContactsSelected.notifyDataSetChanged()
    }

    // No participants passed in means a new group is being created
    private fun newGroup(): Boolean = listContactsSelectedsParams.size == 0

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.groupParticipantsToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // A new group gets a title plus a subtitle. An existing group shows the subtitle string as
        // its title and no subtitle.
        supportActionBar?.title = if (newGroup()) getString(R.string.novoGrupo) else getString(
            R.string.novoGrupoSubtituloToolbar
        )
        supportActionBar?.subtitle =
            if (newGroup()) getString(R.string.novoGrupoSubtituloToolbar) else null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        // Returns false even after handling the home button.
        return false
    }

    override fun onPause() {
        super.onPause()

        // Cancels pending requests in the application queue whenever the screen pauses, if that
        // queue exists.
        applicationQueueRequest?.cancelRequests()
    }

}
