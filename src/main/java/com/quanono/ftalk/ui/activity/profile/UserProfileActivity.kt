/*
 * Shows a chat user's profile. The user arrives as a ModelChatMain serialized to JSON in the
 * "params" extra, and the screen fills in the picture, hash, name and an add-contact button. The
 * activity registers itself as the response listener on the application's shared request queue.
 * Replies to the contact requests it queues come back through that listener. A successful add
 * posts the hash and then queues a contact-list fetch, whose result is saved to ContactStorage. A
 * CONTACT_FROM_HASH reply re-populates the same views.
 */
package com.quanono.ftalk.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelUser
import com.quanono.ftalk.network.request.RequestGetContact
import com.quanono.ftalk.network.request.RequestGetContactHash
import com.quanono.ftalk.network.request.RequestPostContact
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

class UserProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        // The listener is registered before anything is queued, so responses to requests started
        // from this screen, including the add-contact post, are routed to this activity.
        setupQueueRequest()

        intent?.let { mIntent ->
            if (mIntent.hasExtra("params")) {
                intent.extras?.let { mBundle ->
                    val params = mBundle.getString("params")
                    params?.let { mParams ->
                        val typeToken = object : TypeToken<ModelChatMain>() {}.type
                        // If the "params" extra is absent, nothing is populated and only the back
                        // button is wired up.
                        val model: ModelChatMain = Gson().fromJson(mParams, typeToken)
                        populateComponents(model)
                    }
                }
            }
        }

        setupBackButton()
    }

    private fun populateComponents(params: ModelChatMain) {
        // This method is also reached from the request-queue listener on a CONTACT_FROM_HASH
        // reply, so the view updates are posted to the UI thread. setupNameUser runs after
        // setupButtonAddContact so that, on the logged-in user's own profile, it hides the button
        // even when the contact check made it visible.
        runOnUiThread {
            setupImageUser(params.imagem, params.nome)
            setupHashUser(params.hashUser)
            setupButtonAddContact(params.hashUser)
            setupNameUser(params.nome, params.hashUser)
        }
    }

    private fun setupNameUser(name: String?, hashUser: String?) {
        name?.let { mName ->
            val name: TextView = findViewById(R.id.userProfileName)
            name.text = mName
        }

        val modelUser: ModelUser? = UserStorage(this).getUser()
        // The comparison is also true when both hashes are null, so a profile without a hash shown
        // to a stored user without a hash is labelled with the "voce" string and loses the button.
        if (modelUser?.hash == hashUser) {
            val textName: TextView = findViewById(R.id.userProfileName)
            val userProfileButtonAddInListContact : Button = findViewById(R.id.userProfileButtonAddInListContact)
            userProfileButtonAddInListContact.visibility = View.INVISIBLE
            textName.text = getString(R.string.voce)
        }
    }

    private fun setupButtonAddContact(hashUser: String?) {
        hashUser?.let { mHashUser ->
            if (ContactStorage(this).verifyExistContact("#$mHashUser")) {
                val userProfileButtonAddInListContact : Button = findViewById(R.id.userProfileButtonAddInListContact)
                userProfileButtonAddInListContact.visibility = View.INVISIBLE
            } else {
                val userProfileButtonAddInListContact : Button = findViewById(R.id.userProfileButtonAddInListContact)
                userProfileButtonAddInListContact.visibility = View.VISIBLE

                userProfileButtonAddInListContact.setOnClickListener {
                    saveContact(mHashUser)
                }
            }
        } ?: run {
            val userProfileButtonAddInListContact : Button = findViewById(R.id.userProfileButtonAddInListContact)
            userProfileButtonAddInListContact.visibility = View.INVISIBLE
        }
    }

    private fun saveContact(pHashUser: String?) {
        pHashUser?.let { mHashUser ->
            getApplicationQueueRequest()?.showLoading(this)
            getApplicationQueueRequest()?.addRequestQueue(RequestPostContact(mHashUser))
        }
    }

    private fun setupImageUser(url: String?, name: String?) {
        // With a URL, Picasso loads the image and a tap opens DialogImageView on that URL. Without
        // one, a default icon on a coloured background is shown and the dialog gets a null URL.
        url?.let { mUrl ->
            Picasso.get().load(mUrl).into(findViewById<ImageView>(R.id.userProfileImage))
            findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
                DialogImageView.newInstance(mUrl, name, 0).show(supportFragmentManager, "")
            }
        } ?: run {
            findViewById<ImageView>(R.id.userProfileImage).setBackgroundResource(R.color.backgroundButtonAddContact)
            findViewById<ImageView>(R.id.userProfileImage).setImageResource(R.drawable.ic_contact_default_white)
            findViewById<ImageView>(R.id.userProfileImage).setOnClickListener {
                DialogImageView.newInstance(null, name, 0).show(supportFragmentManager, "")
            }
        }
    }

    private fun setupHashUser(hash: String?) {
        val userProfileHash: TextView = findViewById(R.id.userProfileHash)
        // A missing hash shows the semHashCadastrada text instead of a "#"-prefixed value.
        hash?.let { mHash ->
            userProfileHash.text = "#$mHash"
        } ?: run { userProfileHash.text = getString(R.string.semHashCadastrada) }
    }

    private fun setupBackButton() {
        val userProfileBackButton: CardView = findViewById(R.id.userProfileBackButton)
        userProfileBackButton.setOnClickListener {
            closeActivity()
        }
    }

    private fun onResponseAddContact() {
        runOnUiThread {
            // The re-fetched list arrives as CONTACT_LIST and is written to ContactStorage, so a
            // later verifyExistContact sees the new contact. The button is hidden at once so the
            // same hash is not posted twice.
            getApplicationQueueRequest()?.addRequestQueue(RequestGetContact())
            val userProfileButtonAddInListContact : Button = findViewById(R.id.userProfileButtonAddInListContact)
            userProfileButtonAddInListContact.visibility = View.INVISIBLE
        }
    }

    private fun closeActivity() {
        // When the screen was opened with a "url" extra, closing starts HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP before finishing, so the user lands on the home screen.
        if (intent.hasExtra("url")) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        finish()
    }

    // ================================================================================
    // MARK: RequestQueue
    // ================================================================================

    private fun setupQueueRequest() {
        getApplicationQueueRequest()?.setOnResponseListener { response, type ->
            if (response.status) {
                when(type){
                    RequestType.CONTACT_NEW -> onResponseAddContact()
                    // A null parse result is skipped and nothing is stored.
                    RequestType.CONTACT_LIST -> RequestGetContact.responseRequest(response.data)?.let { modelNewContacts -> ContactStorage(this).saveContacts(modelNewContacts) }
                    RequestType.CONTACT_FROM_HASH -> RequestGetContactHash.responseRequest(response.data)?.let { populateComponents(it) }
                    else -> {}
                }
            } else {
                // Any failed response, whatever its type, shows an error alert with the server
                // message or a generic fallback.
                val msg = response.msg ?: this.resources.getString(R.string.algoErradoAconteceu)
                AlertManager(this).showAlert(AlertType.ERROR, null, msg)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        getApplicationQueueRequest()?.cancelRequests()
    }

    override fun onBackPressed() {
        // The system back key takes the same path as the on-screen back card, so the "url" case is
        // handled identically.
        closeActivity()
    }
}
