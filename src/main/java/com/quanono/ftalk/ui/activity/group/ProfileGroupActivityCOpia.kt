/*
 * Shows a group's profile: its name, photo, creator and participants. When the group info marks
 * the group as the user's, it also shows the controls to rename it, change or remove its photo and
 * add participants. The group arrives as JSON in the "params" extra, and each change is queued as
 * a request on the shared applicationQueueRequest. Most changes reach the screen only when the
 * listener set in setupQueueRequest gets the matching RequestType response. Photos come from the
 * camera or the gallery and are converted to base64 before upload. Adding or removing participants
 * triggers a fresh group-info request that rebuilds the list.
 */
package com.quanono.ftalk.ui.activity.group

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.model.ModelGroupDetails
import com.quanono.ftalk.model.ModelUser
import com.quanono.ftalk.network.request.RequestDeleteGroupImage
import com.quanono.ftalk.network.request.RequestDeleteParticipantGroup
import com.quanono.ftalk.network.request.RequestGetGroupInfo
import com.quanono.ftalk.network.request.RequestPostGroupAddParticipant
import com.quanono.ftalk.network.request.RequestPostImageGroup
import com.quanono.ftalk.network.request.RequestPutNameGroup
import com.quanono.ftalk.permission.PermissionService
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogCameraGalery
import com.quanono.ftalk.ui.dialog.DialogCustom
import com.quanono.ftalk.ui.dialog.DialogImageView
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactAdapter
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import com.quanono.ftalk.utils.Base64Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile_group.*

class ProfileGroupActivityCOpia : AppCompatActivity() {

    // Request code handed to PermissionService and matched again in onRequestPermissionsResult.
    private val KEY_PERMISSION_CAMERA = 4832

    // Request codes that tell the camera, gallery and participant-picker results apart in
    // onActivityResult.
    private val KEY_START_CAMERA = 2345
    private val KEY_START_GALLERY = 2453
    private val KEY_START_ADD_CONTACT = 3424

    // The same list instance backs the adapter, so clearing and refilling it in
    // onResponseGroupInfo changes what the adapter shows.
    private var participants: MutableList<ModelContact> = mutableListOf()
    // Base64 of the last captured or picked photo, set in onActivityResult and uploaded by
    // setBitmapInImageView; cleared whenever the default image is shown.
    private var imageGroup: String? = null
    // MediaStore entry the camera writes into; it is saved in onSaveInstanceState and restored in
    // onCreate so the capture can still be read after recreation.
    private var imageUri: Uri? = null

    // Group parsed from the "params" extra; while it is null no request is sent, the image click
    // gets no listener and the edit and remove actions return early.
    internal var modelChatMain: ModelChatMain? = null
    // Creator's id from the group info; it stays 0 until that response arrives, which keeps the
    // remove-participant check off.
    internal var idCreatedBy = 0

    // Built on first use around the participants list, with this activity passed in.
    internal val adapter: ListContactAdapter by lazy {
        ListContactAdapter(participants, this)
    }

    // Current user, read once from UserStorage on first access and compared against idCreatedBy.
    internal val myUser: ModelUser? by lazy {
        UserStorage(this).user
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_group)

        // Without a "params" extra the apply block stops, so no group info is requested and the
        // name and image stay unset; the click handlers below are still attached.
        intent?.apply {
            val params = getStringExtra("params") ?: return@apply

            modelChatMain = Gson().fromJson(params, object : TypeToken<ModelChatMain>() {}.type)

            setupRequestInitial()
            populateInfoBasic()
        }

        setupBackButton()
        setupAddContact()
        setupClickButtonCamera()
        setupClickGroupImage()
        // The camera's target outlives a recreation while the camera app is in front (after the
        // default image, which clears it, is drawn).
        imageUri = savedInstanceState?.getParcelable("imageUri")
    }

    // The response listener is set here, so it is set again each time the screen becomes visible;
    // onPause cancels pending requests.
    override fun onStart() {
        super.onStart()
        setupQueueRequest()
    }

    // Shows the loading indicator and queues a group-info request whose CHAT_GROUP_INFO response
    // goes to onResponseGroupInfo; also used to reload after participants are added or removed.
    private fun setupRequestInitial() {
        val id = modelChatMain?.id ?: return

        runOnUiThread {
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(RequestGetGroupInfo(id))
        }
    }

    // Attached only when the group info says the group is the user's; the dialog is prefilled with
    // the current name, which is asserted non-null.
    private fun setupClickEditName() {
        profileGroupLayoutBackgroundName.setOnClickListener {
            val id = modelChatMain?.id ?: return@setOnClickListener

            DialogCustom(this)
                .setLabelPositiveButton(getString(R.string.alterar))
                .setLabelNegativeButton(getString(R.string.cancelar))
                .setHintInput(getString(R.string.seuNome))
                .setTextInput(modelChatMain!!.nome!!)
                .setCallback {

                    // The local name changes once the server answers CHAT_GROUP_UPDATE_NAME with it,
                    // and the screen then redraws from this model.
                    runOnUiThread {
                        applicationQueueRequest?.showLoading(this)
                        applicationQueueRequest?.addRequestQueue(RequestPutNameGroup(it, id))
                    }
                }
                .setTitle(getString(R.string.nomeGrupo))
                .show()
        }
    }

    // Captures the model object itself, so name and image changes made to it later are what the
    // image viewer shows.
    private fun setupClickGroupImage() {
        val modelGroup = modelChatMain ?: return

        profileGroupImage.setOnClickListener {
            DialogImageView.newInstance(modelGroup.imagem, modelGroup.nome, 1).show(supportFragmentManager, "")
        }
    }

    private fun populateInfoBasic() {
        setupImageGroup(modelChatMain?.imagem)
        setGroupName(modelChatMain?.nome)
    }

    // Fills the name, creator, controls, participant list and count from the server's group
    // details; the name shown here comes from descricaoGrupo.
    private fun onResponseGroupInfo(groupInfo: ModelGroupDetails) {
        runOnUiThread {
            adapter.notifyDataSetChanged()
            setGroupName(groupInfo.descricaoGrupo)
            setCreatedBy(groupInfo.criadoPorNome)
            idCreatedBy = groupInfo.criadoPorId
            setupVisibilityButtonAddContactAndCamera(groupInfo.meuGrupo)
            participants.clear()
            participants.addAll(groupInfo.participantes)
            setQuantityParticipants(groupInfo.participantes.size)
            setupRecyclerViewParticipants()
        }
    }

    private fun setupRecyclerViewParticipants() {
        // Only the group creator may remove other participants; the creator cannot remove himself
        adapter.setOnlongClickListenet { contact ->
            val id = modelChatMain?.id ?: return@setOnlongClickListenet
            val idUser = (myUser?.id ?: return@setOnlongClickListenet).toInt()

            // Example: with idCreatedBy 7 and my id 7, long-clicking contact 9 opens the confirm
            // dialog, contact 7 falls to the alert below, and a user with id 5 gets neither.
            if (idCreatedBy > 0 && idUser == idCreatedBy && contact.id != idUser) {

                // The $1 placeholder in the message resource is replaced by the contact's name in
                // upper case.
                val mensagem = getString(R.string.mensagemRemoverParticipante)
                    .replace("$1", contact.nome!!.toUpperCase(), false)

                DialogCustom(this)
                    .setLabelPositiveButton(getString(R.string.excluir))
                    .setLabelNegativeButton(getString(R.string.cancelar))
                    .setCallback {

                        runOnUiThread {
                            applicationQueueRequest?.showLoading(this)
                            // The id is sent as a one-element list; on success the group info is
                            // fetched again instead of removing the row locally.
                            applicationQueueRequest?.addRequestQueue(RequestDeleteParticipantGroup(listOf(contact.id), id))
                        }

                    }
                    .setInvisibleEdit()
                    .setActivePositiveButton()
                    .setTitle(getString(R.string.excluirContato))
                    .setMessage(mensagem)
                    .show()

            } else if (contact.id == idUser && idUser == idCreatedBy) {

                AlertManager(this)
                    .showAlert(AlertType.ERROR, message = getString(R.string.mensagemAutoExcluirGrupo))

            }
        }

        // Tapping a participant opens their profile with a ModelChatMain built from the contact,
        // passed as JSON in the same "params" extra this screen reads.
        runOnUiThread {
            adapter.setOnClickListener { contact ->

                val intent = Intent(this, UserProfileActivity::class.java)
                val modelChat = ModelChatMain(null, 0, contact.id, contact.nome, contact.foto, null, null, null, contact.hash, contact.numeroCelular)

                intent.putExtra("params", Gson().toJson(modelChat))
                startActivity(intent)

            }

            // This runs on every group-info response, so the same adapter instance is reassigned
            // each time.
            findViewById<RecyclerView>(R.id.profileGrupRecyclerViewParticipants).adapter = adapter
        }
    }

    private fun setQuantityParticipants(quantity: Int) {
        runOnUiThread {
            profileGroupQuantityParticipants.text = quantity.toString()
        }
    }

    // Only ever shows controls; with myGroup false nothing is hidden, so the layout's own
    // visibility stays.
    private fun setupVisibilityButtonAddContactAndCamera(myGroup: Boolean) {
        if (myGroup) {
            runOnUiThread {
                profileGroupFABCamera.show()
                profileGroupAddContact.visibility = View.VISIBLE
                profileGroupIcEdit.visibility = View.VISIBLE

                setupClickEditName()
            }
        }
    }

    private fun setCreatedBy(createdBy: String) {
        runOnUiThread {
            // The $1 placeholder in the creator text resource becomes the creator's name.
            profileGroupCreatedBy.text = getString(R.string.criadoPor).replace("$1", createdBy, false)
            profileGroupCreatedBy.visibility = View.VISIBLE
        }
    }

    private fun setGroupName(name: String?) {
        profileGroupName.text = name
    }

    // A null image falls back to the default, which also clears imageUri, imageGroup and the
    // model's image.
    private fun setupImageGroup(image: String?) {
        runOnUiThread {
            if (image != null) {
                Picasso
                    .get()
                    .load(image)
                    .into(profileGroupImage)

            } else {
                setImageDefaultImageView()
            }
        }
    }

    // Clears every local copy of the photo, including the model's, so later redraws from the model
    // also show the default.
    private fun setImageDefaultImageView() {
        runOnUiThread {
            profileGroupImage.apply {
                setBackgroundResource(R.color.backgroundButtonAddGroup)
                setImageResource(R.drawable.ic_group_default_white)
            }
        }

        imageUri = null
        imageGroup = null
        modelChatMain?.imagem = imageGroup
    }

    // Asks for camera and storage permissions; the photo choice dialog opens from
    // onRequestPermissionsResult once they are granted.
    private fun setupClickButtonCamera() {
        profileGroupFABCamera.setOnClickListener {

            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

            PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(permissions)

        }
    }

    private fun setupAddContact() {
        profileGroupAddContact.setOnClickListener {

            // Current participants go to the picker as JSON; its selection comes back under
            // KEY_START_ADD_CONTACT.
            val intent = Intent(this, GroupParticipantsActivity::class.java)
            intent.putExtra("listParticipants", Gson().toJson(participants))
            startActivityForResult(intent, KEY_START_ADD_CONTACT)

        }
    }

    private fun setupBackButton() {
        profileGroupBackButton.setOnClickListener {
            finish()
        }
    }

    // Creates an empty image entry in external MediaStore first and passes its Uri as
    // EXTRA_OUTPUT, so the camera writes the photo there and onActivityResult reads it back
    // through imageUri.
    private fun openCamera() {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
            put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        }

        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, KEY_START_GALLERY)
    }

    // Asks the server to delete the photo; the view is reset only when CHAT_GROUP_DELETE_PHOTO
    // succeeds.
    private fun removeImageProfile() {
        val idGroup = modelChatMain?.id ?: return

        runOnUiThread {
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(RequestDeleteGroupImage(idGroup))
        }
    }

    // Parses the picker's JSON list of contacts, keeps only their ids and queues the add request;
    // a null json or missing group id sends nothing. Example: contacts with ids 3 and 8 give the
    // list [3, 8].
    private fun setupResultSelectParticipants(json: String?) {
        json ?: return

        val result: List<ModelContact> = Gson().fromJson(json, object : TypeToken<List<ModelContact>>() {}.type)

        val ids = mutableListOf<Int>()

        result.forEach { ids.add(it.id) }

        val idGroup = modelChatMain?.id ?: return

        applicationQueueRequest?.addRequestQueue(RequestPostGroupAddParticipant(idGroup, ids))
    }

    // A camera result reads the photo from imageUri and a gallery result from the returned data
    // Uri; both become base64 and go to setBitmapInImageView.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == KEY_START_CAMERA) {
            if (resultCode == RESULT_OK) {
                imageGroup = Base64Utils.getBase64FromUri(this, imageUri!!)

                setBitmapInImageView()
            } else {
                // A cancelled or failed capture leaves the entry empty, so it leaves the gallery.
                imageUri?.let { contentResolver.delete(it, null, null) }
            }

        }
        else if (requestCode == KEY_START_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {
                imageGroup = Base64Utils.getBase64FromUri(this, data.data!!)

                setBitmapInImageView()
            }

        }
        else if (requestCode == KEY_START_ADD_CONTACT) {
            if (resultCode == RESULT_OK && data != null) {

                setupResultSelectParticipants(data.extras?.getString("contactsSelected"))

            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    // Shows the photo at once from the base64 and uploads the same string; the model's imagem is
    // replaced by the server's value when CHAT_GROUP_ALTER_PHOTO returns.
    private fun setBitmapInImageView() {
        val img = imageGroup ?: return

        profileGroupImage.setImageBitmap(Base64Utils.getBitmapFromBase64(img))

        runOnUiThread {
            applicationQueueRequest?.showLoading(this)
            applicationQueueRequest?.addRequestQueue(RequestPostImageGroup(img, modelChatMain?.id!!))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, which is CAMERA given the order of the requested
        // array; the storage results are not looked at.
        if (requestCode == KEY_PERMISSION_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The dialog offers the camera, the gallery and removal of the current photo.
            DialogCameraGalery(this)
                .setVisibleRemove()
                .setOnClickCamera {
                    openCamera()
                }
                .setOnClickGalery {
                    openGallery()
                }
                .setOnClickRemove {
                    removeImageProfile()
                }
                .show()
        }
    }

    // Each successful response is logged and dispatched by its RequestType, and unlisted types are
    // ignored; a failed one shows an error alert with the server message or a generic string.
    private fun setupQueueRequest() {
        applicationQueueRequest?.setOnResponseListener { responseRequest, requestType ->
            if (responseRequest.status) {
               Log.e("ProfileGroup", "$requestType - ${responseRequest.data}")

               when(requestType) {
                   RequestType.CHAT_GROUP_INFO -> {
                       onResponseGroupInfo(RequestGetGroupInfo.responseRequest(responseRequest.data))
                   }
                   RequestType.CHAT_GROUP_UPDATE_NAME -> {
                       // The server's returned name is stored, then the name and image are redrawn
                       // from the model.
                       modelChatMain?.nome = RequestPutNameGroup.responseRequest(responseRequest.data)
                       populateInfoBasic()
                   }
                   RequestType.CHAT_GROUP_ALTER_PHOTO -> { modelChatMain?.imagem = RequestPostImageGroup.responseRequest(responseRequest.data) }
                   RequestType.CHAT_GROUP_DELETE_PHOTO -> { setImageDefaultImageView() }
                   // Participant changes are not applied locally; the group info is fetched again
                   // and the list rebuilt.
                   RequestType.CHAT_GROUP_ADD_PARTICIPANT -> { setupRequestInitial() }
                   RequestType.CHAT_GROUP_DELETE_PARTICIPANT -> { setupRequestInitial() }
                   else -> {}
               }


           } else {
                AlertManager(this)
                    .showAlert(AlertType.ERROR, message = responseRequest.msg ?: resources.getString(R.string.algoErradoAconteceu))

                Log.e("ProfileGroup", "${responseRequest.msg}")

            }
        }
    }

    // Pending requests are cancelled whenever the screen leaves the front, including while the
    // camera, gallery or picker is open.
    override fun onPause() {
        super.onPause()
        applicationQueueRequest?.cancelRequests()
    }

}
