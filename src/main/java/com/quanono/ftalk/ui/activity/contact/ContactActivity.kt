/*
 * Shows the user's contacts, drawing a skeleton placeholder until data arrives. onStart queues a
 * contact fetch on the app-wide request queue and shows any cached contacts from ContactStorage
 * right away. Responses come back through the listener registered in onCreate, which saves and
 * repopulates the list. Each repopulation puts two fixed rows first: one opens an add-contact
 * dialog and one opens the group screen. Tapping a real contact opens its chat, a long press
 * offers deletion, add or delete success triggers a refetch, and onPause cancels queued requests.
 */
package com.quanono.ftalk.ui.activity.contact

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.applySkeleton
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.extension.setup
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.network.request.RequestDeleteContact
import com.quanono.ftalk.network.request.RequestGetContact
import com.quanono.ftalk.network.request.RequestPostContact
import com.quanono.ftalk.storage.ChatMainStorage
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.activity.group.GroupParticipantsActivity
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogCustom
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactAdapter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_contact.*

class ContactActivity : AppCompatActivity() {

    private lateinit var skeleton: Skeleton
    // Backing list shared with the adapter and changed in place, so every change must be followed
    // by a notify call on the adapter.
    private val listContacts: MutableList<ModelContact> = mutableListOf()
    // Lazy, so the adapter is created on first use in setupRecycler, once the activity can be
    // passed as context.
    private val adapterList: ListContactAdapter by lazy { ListContactAdapter(listContacts, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        setupToolbar()
        setupRecycler()
        // The response listener is registered here, before onStart queues the first request, so
        // that request's response has a handler.
        setupQueueRequest()
    }

    override fun onStart() {
        super.onStart()
        setupRequestGetContact()
        val listContactsResponse = ContactStorage(this).getContacts()
        // A null or empty cache leaves the skeleton showing until the network response fills the
        // list.
        if (listContactsResponse != null && listContactsResponse.size > 0)
            populateListContact(listContactsResponse)
    }

    private fun setupRequestGetContact() {
        getApplicationQueueRequest()?.addRequestQueue(RequestGetContact())
    }

    private fun setupRecycler() {
        contactListContact.adapter = adapterList
        // Draws 10 placeholder item_contact rows over the recycler until showOriginal is called.
        skeleton = contactListContact.applySkeleton(R.layout.item_contact, itemCount = 10)
        skeleton.setup(this)
        skeleton.showSkeleton()

        // Negative ids mark the fixed rows from getItemsStartList; any other id is a real contact.
        adapterList.setOnClickListener { contactClicked ->
            when (contactClicked.id) {
                -1 -> {
                    // Min and max length are both 5, so the input must be exactly 5 characters;
                    // the CONTACT_NEW response then triggers a refetch.
                    DialogCustom(this)
                        .setLabelPositiveButton(getString(R.string.adicionar))
                        .setLabelNegativeButton(getString(R.string.cancelar))
                        .setHintInput(getString(R.string.hash))
                        .setMaxLength(5)
                        .setMinLength(5)
                        .setCallback { textTyped ->
                            getApplicationQueueRequest()?.showLoading(this)
                            getApplicationQueueRequest()?.addRequestQueue(RequestPostContact(textTyped))
                        }
                        .setTitle(getString(R.string.adicionarContato))
                        .setMessage(getString(R.string.adicionarContatoSubtitle))
                        .show()
                }
                -2 -> {
                    startActivity(Intent(this, GroupParticipantsActivity::class.java))
                    finish()
                }
                else -> {
                    // Reuses an existing conversation with this contact if storage has one;
                    // otherwise builds a new ModelChatMain from the contact's id, name, photo,
                    // hash and phone, with 0 and nulls in the other positions.
                    val chatMain = ChatMainStorage(this).hasConversationWith(contactClicked.id)
                    if (chatMain != null) {
                        openChatScreen(chatMain)
                    } else {
                        val chatMainPreparing = ModelChatMain(
                            null,
                            0,
                            contactClicked.id,
                            contactClicked.nome,
                            contactClicked.foto,
                            null,
                            null,
                            null,
                            contactClicked.hash,
                            contactClicked.numeroCelular
                        )
                        openChatScreen(chatMainPreparing)
                    }
                }
            }
        }

        // Only ids above 0 can be deleted, which excludes both fixed rows.
        adapterList.setOnlongClickListenet { contactClicked ->
            if (contactClicked.id > 0) {
                val msg: String = getString(R.string.mensagemExcluirContato)
                // Replaces the literal "$1" token with the upper-cased name; for example, "Delete
                // $1?" with name "Ana" becomes "Delete ANA?".
                val msgName: String = msg.replace("\$1", contactClicked.nome.toUpperCase())

                DialogCustom(this)
                    .setLabelPositiveButton(getString(R.string.excluir))
                    .setLabelNegativeButton(getString(R.string.cancelar))
                    .setCallback {
                        getApplicationQueueRequest()?.showLoading(this)
                        // The CONTACT_DELETE response triggers a refetch, which redraws the list.
                        getApplicationQueueRequest()?.addRequestQueue(RequestDeleteContact(contactClicked.id))
                    }
                    .setInvisibleEdit()
                    .setActivePositiveButton()
                    .setTitle(getString(R.string.excluirContato))
                    .setMessage(msgName)
                    .show()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(contactToolbar)

        this.title = getString(R.string.contatos)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun populateListContact(listContactsResponse: List<ModelContact>) {
        Log.e("DEVLOG", "ta chamando populateListContact")
        listContacts.clear()
        listContacts.addAll(listContactsResponse)
        // Inserting at index 0 after adding the contacts puts the fixed rows first; with 3
        // contacts the list holds 5 items, in id order -1, -2, then the contacts.
        listContacts.addAll(0, getItemsStartList())

        // Counts only the real contacts from the response, not the two fixed rows added to
        // listContacts.
        val sizeList = listContactsResponse.size

        // The list is changed on the calling thread; only the view updates run on the UI thread,
        // because this is also called from the response listener.
        runOnUiThread {
            // Saving and restoring the layout manager state keeps the scroll position across the
            // full data refresh.
            val listState = contactListContact.layoutManager?.onSaveInstanceState()
            adapterList.notifyDataSetChanged()
            contactListContact.layoutManager?.onRestoreInstanceState(listState)

            supportActionBar?.subtitle =
                "$sizeList ${if (sizeList > 1) getString(R.string.contatos) else getString(R.string.contato)}"
            // Runs even for an empty list, so the skeleton is removed once any result arrives.
            skeleton.showOriginal()

        }
    }

    // Fixed entries shown above the contacts: add contact (id -1) and new group (id -2)
    private fun getItemsStartList(): List<ModelContact> {
        val itemAddContact = ModelContact(
            -1,
            getString(R.string.adicionarContatoSubtitle),
            getString(R.string.adicionarContato),
            null,
            null,
            null
        )
        val itemNewGroup = ModelContact(
            -2,
            getString(R.string.novoGrupoSubtitulo),
            getString(R.string.novoGrupo),
            null,
            null,
            null
        )

        return listOf(itemAddContact, itemNewGroup)
    }

    internal fun openChatScreen(contactClicked: ModelChatMain) {
        val intent = Intent(this, ChatActivity::class.java)
        // Passes the chat model to ChatActivity as JSON under the "params" key; finish removes
        // this screen from the back stack.
        intent.putExtra("params", Gson().toJson(contactClicked))
        startActivity(intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so all menu selections are consumed here.
        return true
    }

    private fun setupQueueRequest() {
        // Handles every response from the shared queue: success is routed by request type, and
        // failure shows an error alert.
        getApplicationQueueRequest()?.setOnResponseListener { modelResponseRequest, requestType ->
            if (modelResponseRequest.status) {
                when (requestType) {
                    RequestType.CONTACT_LIST -> {
                        val listContactsResponse =
                            RequestGetContact.responseRequest(modelResponseRequest.data)
                        ContactStorage(this).saveContacts(listContactsResponse)
                        populateListContact(listContactsResponse)
                    }
                    RequestType.CONTACT_NEW -> {
                        setupRequestGetContact()
                    }
                    RequestType.CONTACT_DELETE -> {
                        setupRequestGetContact()
                    }
                }
            } else {
                // A failed list request tagged "empty_list" clears the screen down to the fixed
                // rows and overwrites the cache with an empty list; the error alert below is still
                // shown.
                if (requestType == RequestType.CONTACT_LIST && modelResponseRequest.tag == "empty_list") {
                    Log.e("DEVLOG", "recebeu o emptlist")
                    populateListContact(ArrayList())
                    ContactStorage(this).saveContacts(ArrayList())
                }
                AlertManager(this).showAlert(
                    AlertType.ERROR,
                    null,
                    modelResponseRequest.msg ?: resources.getString(R.string.algoErradoAconteceu)
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Requests still queued when the screen pauses are dropped; onStart queues the fetch again
        // when the user returns.
        getApplicationQueueRequest()?.cancelRequests()
    }
}
