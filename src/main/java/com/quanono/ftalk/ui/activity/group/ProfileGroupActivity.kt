/*
 * Shows a group chat's profile (name, image, creator and participant list) and lets the group's
 * creator rename it, change or remove its picture, and add or remove participants. The group
 * arrives as JSON in the "params" extra, and its details are then fetched through the shared
 * applicationQueueRequest. Every server change goes through that queue, and the single listener
 * set in onStart sends each reply by RequestType to an onResponse… method. Those methods update
 * myModelChatMain or myModelGroupDetails and then the views. Creator-only controls are wired only
 * after the group details arrive, by comparing the stored user's id with criadoPorId.
 */
package com.quanono.ftalk.ui.activity.group

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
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
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogCameraGalery
import com.quanono.ftalk.ui.dialog.DialogCustom
import com.quanono.ftalk.ui.dialog.DialogImageView
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactAdapter
import com.quanono.ftalk.utils.Base64Utils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

class ProfileGroupActivity : AppCompatActivity() {

    /**
     * The group as received in "params"; its id is used by every request, and its nome and imagem
     * are overwritten locally when rename or photo replies arrive.
     */
    private var myModelChatMain: ModelChatMain? = null
    /**
     * Stays null until the group info reply arrives, so long clicks, the add-participant picker
     * and the participant count do nothing or show 0 before then.
     */
    private var myModelGroupDetails: ModelGroupDetails? = null
    /**
     * Request codes for startActivityForResult and the permission request; onActivityResult and
     * onRequestPermissionsResult tell results apart only by these distinct values.
     */
    private val KEY_START_ADD_CONTACT = 543
    private val KEY_START_GALLERY = 654
    private val KEY_START_CAMERA = 234
    private val KEY_PERMISSION_CAMERA = 123
    /**
     * MediaStore entry the camera writes into; it is saved in onSaveInstanceState and restored in
     * onCreate so the capture result can still find it after a recreation.
     */
    private var imageUri: Uri? = null

    /**
     * Backing list shared by reference with the adapter; updateRecyclerView refills it in place
     * rather than replacing it, so the adapter keeps seeing the same list.
     */
    private val listParticipants: MutableList<ModelContact> = mutableListOf()
    private val adapterListParticipants: ListContactAdapter by lazy { ListContactAdapter(listParticipants, this) }
    /**
     * Read once on first use; if it is null, the creator checks fail and none of the edit controls
     * are shown.
     */
    private val myUser: ModelUser? by lazy { UserStorage(this).getUser() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target outlives a recreation while the camera app is in front.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        // The layout must be set before the setup calls below, because each of them looks up views
        // with findViewById.
        setContentView(R.layout.activity_profile_group)
        setupBackButton()
        // Shows the name and image from the extra and queues the group info request; the listener
        // that handles its reply is registered in onStart.
        setupIntent()
        setupRecyclerViewParticipants()
        setupImageGroupClick()
    }

    override fun onStart() {
        super.onStart()
        // Registered each time the screen starts, so a return from the camera, gallery or
        // participant picker restores this screen's reply handling after onPause cancelled the
        // queue.
        setupResponseRequest()
    }

    private fun setupRecyclerViewParticipants() {
        adapterListParticipants.apply {
            setOnClickListener { contact ->
                openProfileContact(contact)
            }
            setOnlongClickListenet { contact ->
                myModelGroupDetails?.let {
                    val criadoPorId = it.criadoPorId
                    // Só o criador do grupo pode remover participantes, exceto a si mesmo
                    if (myUser?.id?.toInt() == criadoPorId) {
                        if (myUser?.id?.toInt() != contact.id) {
                            showDeletionAlertConfirmation(contact)
                        } else showToastNotAllowedExclude()
                    } else showToastNotAllowedExclude()
                }
            }
        }

        // Attaches the adapter; no layout manager is set here.
        findViewById<RecyclerView>(R.id.profileGrupRecyclerViewParticipants).adapter = adapterListParticipants
    }

    private fun setupIntent() {
        // Without a "params" extra, nothing is shown and no request is made.
        intent?.let {
            if (it.hasExtra("params")) {
                val params = it.getStringExtra("params")
                val type = object : TypeToken<ModelChatMain>() {}.type
                val result: ModelChatMain? = Gson().fromJson(params, type)
                result?.let { modelChatMain ->
                    myModelChatMain = modelChatMain
                    // The name and image come from the extra at once, before the server details
                    // arrive.
                    setNameGroup()
                    setImageInImageView()
                    getInfoGroup()
                }
            }
        }
    }

    //region REQUEST DO APP
    private fun getInfoGroup() {
        // Without a group id, neither the loading indicator nor the request is started.
        myModelChatMain?.id?.let { id ->
            applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
            applicationQueueRequest?.addRequestQueue(RequestGetGroupInfo(id))
        }
    }

    /**
     * Stores the details first, because setQuantityParticipants and setCreatedBy read them from
     * the field; the view work runs on the UI thread whichever thread delivers the reply.
     */
    private fun onResponseGroupInfo(modelGropDetail: ModelGroupDetails?) {
        modelGropDetail?.let {
            myModelGroupDetails = it
            runOnUiThread {
                updateRecyclerView(it.participantes)
                setQuantityParticipants()
                setCreatedBy()
                // The creator id is only known from this reply, so all three creator-only controls
                // are wired here.
                setupButtonEditNameGroup(it.criadoPorId)
                setupButtonSelectImage(it.criadoPorId)
                setupButtonAddparticipant(it.criadoPorId)
            }
        }
    }

    private fun updateRecyclerView(list: List<ModelContact>) {
        // Clears and refills instead of assigning, so the adapter's reference stays valid;
        // notifyDataSetChanged then redraws every row.
        listParticipants.clear()
        listParticipants.addAll(list)
        adapterListParticipants.notifyDataSetChanged()
    }

    //REGION CLICKS
    private fun setupImageGroupClick() {
        findViewById<ImageView>(R.id.profileGroupImage).setOnClickListener { openImageGroup() }
    }

    private fun openImageGroup() {
        myModelChatMain?.let {
            // Shows the current image and name in a dialog using the values held in
            // myModelChatMain, which may already reflect a local rename or photo change.
            DialogImageView.newInstance(it.imagem, it.nome, 1).show(supportFragmentManager, "")
        }
    }

    private fun openProfileContact(contact: ModelContact) {
        val intent = Intent(this, UserProfileActivity::class.java)
        // Wraps the contact in the same ModelChatMain shape this activity reads from "params", so
        // UserProfileActivity receives its data under the same extra key and format.
        val modelChat = ModelChatMain(
            null,
            0,
            contact.id,
            contact.nome,
            contact.foto,
            null,
            null,
            null,
            contact.hash,
            contact.numeroCelular
        )
        intent.putExtra("params", Gson().toJson(modelChat))
        startActivity(intent)
    }

    private fun showDeletionAlertConfirmation(contact: ModelContact) {
        // The "$1" placeholder in the string resource is replaced by the contact's name in upper
        // case.
        val message = getString(R.string.mensagemRemoverParticipante).replace("\$1", contact.nome!!.toUpperCase())
        DialogCustom(this)
            .setLabelPositiveButton(getString(R.string.excluir))
            .setLabelNegativeButton(getString(R.string.cancelar))
            .setCallback {
                // Removal is requested only from the positive button; cancelling does nothing.
                removeParticipantGroup(contact.id)
            }.setInvisibleEdit().setActivePositiveButton()
            .setTitle(getString(R.string.excluirContato))
            .setMessage(message).show()
    }

    private fun showToastNotAllowedExclude() {
        Toast.makeText(this, getString(R.string.mensagemNaoPermitidoSeExluirGrupo), Toast.LENGTH_LONG).show()
    }

    private fun removeParticipantGroup(idParticipant: Int) {
        myModelChatMain?.id?.let { idGroup ->
            applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
            // The delete request takes a list of ids, so the single participant is wrapped in a
            // one-element list.
            applicationQueueRequest?.addRequestQueue(RequestDeleteParticipantGroup(listOf(idParticipant), idGroup))
        }
    }

    private fun onResponseDeleteParticipant(newListParticipants: List<ModelContact>) {
        // The server reply is the complete new member list, so the stored list is replaced to keep
        // the count and the next picker launch in step with it.
        myModelGroupDetails?.participantes?.let { participants ->
            participants.clear()
            participants.addAll(newListParticipants)
        }
        runOnUiThread {
            updateRecyclerView(newListParticipants)
            setQuantityParticipants()
        }
    }

    //FIM CLICKS

    private fun setupButtonAddparticipant(idCreatedBy: Int) {
        //verificando se os ids são iguais p poder permitir a inclussão
        val id = myUser?.id?.toInt() ?: return //se for nulo, retorna
        // On a mismatch the card keeps its layout visibility and gets no click listener.
        if (id == idCreatedBy) {
            findViewById<CardView>(R.id.profileGroupAddContact).apply {
                setOnClickListener { openActivitySelectParticipants() }
                visibility = View.VISIBLE
            }
        }
    }

    private fun openActivitySelectParticipants() {
        myModelGroupDetails?.let {
            myModelGroupDetails?.participantes?.let { participantes ->
                val intent = Intent(this, GroupParticipantsActivity::class.java).apply {
                    // The current members go to the picker as JSON; the chosen contacts come back
                    // under KEY_START_ADD_CONTACT.
                    putExtra("listParticipants", Gson().toJson(participantes))
                }
                startActivityForResult(intent, KEY_START_ADD_CONTACT)
            }
        }
    }

    private fun addContactsInGroup(jsonListParticipants: String) {
        // This local list shadows the field of the same name; only ids are sent, and the adapter's
        // list is not touched until the reply arrives.
        val listParticipants = getListIdsContactsSelected(jsonListParticipants)
        myModelChatMain?.let { groupChatMain ->
            val idGroup = groupChatMain.id
            idGroup?.let { id ->
                applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
                applicationQueueRequest?.addRequestQueue(RequestPostGroupAddParticipant(id, listParticipants))
            }
        }
    }

    private fun onResponseAddParticipants(newListParticipants: List<ModelContact>) {
        // The reply holds the full member list after the addition, not only the new members, so it
        // replaces the stored list outright.
        myModelGroupDetails?.participantes?.let { participants ->
            participants.clear()
            participants.addAll(newListParticipants)
        }
        runOnUiThread {
            updateRecyclerView(newListParticipants)
            setQuantityParticipants()
        }
    }

    private fun getListIdsContactsSelected(jsonListParticipants: String): List<Int> {
        val result: MutableList<Int> = mutableListOf()
        // Example: a JSON array of contacts with ids 3 and 9 yields [3, 9]; JSON that parses to
        // null yields an empty list.
        val contacts: List<ModelContact>? = Gson().fromJson(jsonListParticipants, object : TypeToken<List<ModelContact>>() {}.type)
        contacts?.let {
            for (contact in it) {
                result.add(contact.id)
            }
        }
        return result
    }

    private fun setupButtonSelectImage(idCreatedBy: Int) {
        //verificando se os ids são iguais p poder permitir a icone de seleção
        val id = myUser?.id?.toInt() ?: return //se for nulo, retorna
        if (id == idCreatedBy) {
            // The camera button is shown only to the creator; other users never get a way to
            // change the image.
            findViewById<FloatingActionButton>(R.id.profileGroupFABCamera).apply {
                setOnClickListener { clickFABEditImageGroup() }
                show()
            }
        }
    }

    private fun clickFABEditImageGroup() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The reply arrives in onRequestPermissionsResult under KEY_PERMISSION_CAMERA, which opens
        // the camera, gallery or remove dialog.
        PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(permissions)
    }

    private fun openCamera() {
        val values = ContentValues()
        // An empty MediaStore entry is created first, and the camera writes the photo into it
        // through EXTRA_OUTPUT. The uri is kept across a recreation; if it is null when the result
        // arrives, the error alert is shown instead of an upload.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // The result comes back under KEY_START_CAMERA, where the saved imageUri is read rather
        // than the returned intent.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        // The picked image's uri comes back in data.data under KEY_START_GALLERY.
        intent.type = "image/*"
        startActivityForResult(intent, KEY_START_GALLERY)
    }

    private fun saveImageGroup(imageBase64: String) {
        // The image travels as one Base64 string together with the group id.
        myModelChatMain?.id?.let { id ->
            applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
            applicationQueueRequest?.addRequestQueue(RequestPostImageGroup(imageBase64, id))
        }
    }

    private fun onResponseAlterPhoto(url: String) {
        // The server returns the stored image's URL, which replaces the local one and is loaded
        // again.
        myModelChatMain?.imagem = url
        runOnUiThread {
            setImageInImageView()
        }
        // Cleared once the upload has succeeded, so later state saves no longer carry the finished
        // capture.
        imageUri = null
    }

    private fun removeImageProfile() {
        myModelChatMain?.id?.let {
            applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
            applicationQueueRequest?.addRequestQueue(RequestDeleteGroupImage(it))
        }
    }

    private fun onResponseRemovePhoto() {
        // With the image set to null, setImageInImageView falls back to the default group icon.
        myModelChatMain?.imagem = null
        runOnUiThread {
            setImageInImageView()
        }
    }


    private fun setupButtonEditNameGroup(idCreatedBy: Int) {
        //verificando se os ids são iguais p poder permitir a inclussão
        val id = myUser?.id?.toInt() ?: return //se for nulo, retorna
        if (id == idCreatedBy) {
            findViewById<ImageView>(R.id.profileGroupIcEdit).apply {
                visibility = View.VISIBLE
            }
            // The whole name area becomes clickable for the creator; the edit icon above only
            // marks it as editable.
            findViewById<View>(R.id.profileGroupLayoutBackgroundName).setOnClickListener { clickLayoutEditName() }
        }
    }

    private fun clickLayoutEditName() {
        // The dialog is pre-filled with the current name; if the name is null, no dialog opens.
        myModelChatMain?.nome?.let {
            DialogCustom(this)
                .setLabelPositiveButton(getString(R.string.alterar))
                .setLabelNegativeButton(getString(R.string.cancelar))
                .setHintInput(getString(R.string.seuNome))
                .setTextInput(it)
                .setCallback { newName -> setNewName(newName) }
                .setTitle(getString(R.string.nomeGrupo))
                .show()
        }
    }

    private fun setNewName(name: String) {
        myModelChatMain?.id?.let { id ->
            applicationQueueRequest?.showLoading(this@ProfileGroupActivity)
            // The typed name is sent as is; the screen changes only when the server replies.
            applicationQueueRequest?.addRequestQueue(RequestPutNameGroup(name, id))
        }
    }

    private fun onResponseEditName(newName: String) {
        myModelChatMain?.let {
            // The name shown is the one returned by the server, not the text the user typed.
            it.nome = newName
            setNameGroup()
        }
    }


    //REGION SETUPS
    private fun setCreatedBy() {
        // The "$1" placeholder is replaced by the creator's name; if that name is null, the text
        // view is left as it was.
        myModelGroupDetails?.criadoPorNome?.let { createdBy ->
            findViewById<TextView>(R.id.profileGroupCreatedBy).apply {
                val formatCreatedBy = getString(R.string.criadoPor)
                text = formatCreatedBy.replace("\$1", createdBy)
            }
        }
    }

    private fun setQuantityParticipants() {
        findViewById<TextView>(R.id.profileGroupQuantityParticipants).apply {
            // The count comes from the stored details, not from the adapter, and is 0 while the
            // details are missing.
            val quantity = myModelGroupDetails?.participantes?.size ?: 0
            text = quantity.toString()
        }
    }

    private fun setNameGroup() {
        findViewById<TextView>(R.id.profileGroupName).text = myModelChatMain?.nome
    }

    private fun setImageInImageView() {
        myModelChatMain?.imagem?.let {
            // Picasso loads the URL into the image view; a null image takes the branch below and
            // shows the default icon on a coloured background.
            Picasso.get().load(it).into(findViewById<ImageView>(R.id.profileGroupImage))
        }
                ?: applyImageDefault()
    }

    private fun applyImageDefault() {
        findViewById<ImageView>(R.id.profileGroupImage).apply {
            setBackgroundResource(R.color.backgroundButtonAddGroup)
            setImageResource(R.drawable.ic_group_default_white)
        }
    }

    private fun setupBackButton() {
        findViewById<CardView>(R.id.profileGroupBackButton).setOnClickListener { closeActivity() }
    }

    private fun closeActivity() {
        // Verifica se essa activity recebeu o extra "url".
        if (intent.hasExtra("url")) {
            // Cria um Intent para voltar na HomeActivity
            val intentBack = Intent(this, HomeActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in the task to the front and
            // finishes the activities above it.
            intentBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intentBack)
        }
        finish()
    }

    private fun handlerResultPermissionCamera() {
        // Each of the three options starts its own request path: camera capture, gallery pick or
        // image deletion.
        DialogCameraGalery(this)
                .setVisibleRemove()
                .setOnClickCamera { openCamera() }
                .setOnClickGalery { openGallery() }
                .setOnClickRemove { removeImageProfile() }
                .show()
    }

    private fun showAlertErrorCaptureImage() {
        AlertManager(this).showAlert(AlertType.ERROR, null, getString(R.string.mensagemErroCapturaFoto))
    }

    //REGION CICLE LIFE
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //CAMERA
        if (requestCode == KEY_START_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                imageUri?.let {
                    // The captured photo is read from the MediaStore entry, turned into Base64 and
                    // uploaded; a lost uri shows the error alert instead.
                    saveImageGroup(Base64Utils.getBase64FromUri(this, it))
                } ?: showAlertErrorCaptureImage()
            } else {
                // A cancelled or failed capture leaves the entry empty, so it leaves the gallery.
                imageUri?.let { contentResolver.delete(it, null, null) }
            }
        }
        //GALERIA
        else if (requestCode == KEY_START_GALLERY) {
            // A cancelled pick or a result without data does nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.let { uri ->
                    val base64 = Base64Utils.getBase64FromUri(this, uri)
                    saveImageGroup(base64)
                }
            }
        } else if (requestCode == KEY_START_ADD_CONTACT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.extras?.let {
                    // The picker returns the selected contacts as JSON under "contactsSelected";
                    // without that key nothing is sent.
                    val contactsSelected = it.getString("contactsSelected")
                    contactsSelected?.let { json -> addContactsInGroup(json) }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate; a null uri is simply stored as null.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onBackPressed() {
        closeActivity()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == KEY_PERMISSION_CAMERA) {
            // Only the first result, the CAMERA permission, decides whether the dialog opens; the
            // storage results are not checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) handlerResultPermissionCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // Every queued request is cancelled whenever the screen leaves the foreground, including
        // when it opens the camera, gallery or picker.
        applicationQueueRequest?.cancelRequests()
    }

    private fun setupResponseRequest() {
        Log.e("DEBUG", "OUVINDO RESPOSTAS PARA REQUESTS DE TAREFAS DO GRUPO")
        // One listener serves every request type; a false status shows the server's message, or a
        // generic error text when msg is null.
        applicationQueueRequest?.setOnResponseListener { responseRequest, requestType ->
            when (responseRequest.status) {
                // Request types not listed here are ignored, and a successful reply whose payload
                // parses to null is dropped without any alert.
                true -> when (requestType) {
                    RequestType.CHAT_GROUP_INFO -> {
                        val model = RequestGetGroupInfo.responseRequest(responseRequest.data)
                        model?.let { onResponseGroupInfo(it) }
                    }
                    RequestType.CHAT_GROUP_UPDATE_NAME -> {
                        val newName = RequestPutNameGroup.responseRequest(responseRequest.data)
                        newName?.let { onResponseEditName(it) }
                    }
                    RequestType.CHAT_GROUP_ALTER_PHOTO -> {
                        val url = RequestPostImageGroup.responseRequest(responseRequest.data)
                        url?.let { onResponseAlterPhoto(it) }
                    }
                    RequestType.CHAT_GROUP_DELETE_PHOTO -> {
                        // This reply carries no payload to read; success alone clears the image.
                        onResponseRemovePhoto()
                    }
                    RequestType.CHAT_GROUP_ADD_PARTICIPANT -> {
                        val list = RequestPostGroupAddParticipant.responseRequest(responseRequest.data)
                        list?.let { onResponseAddParticipants(it) }
                    }
                    RequestType.CHAT_GROUP_DELETE_PARTICIPANT -> {
                        val list = RequestDeleteParticipantGroup.responseRequest(responseRequest.data)
                        list?.let { onResponseDeleteParticipant(it) }
                    }
                }
                else -> AlertManager(this).showAlert(AlertType.ERROR, null, responseRequest.msg
                        ?: resources.getString(R.string.algoErradoAconteceu))
            }
        }
    }
}
