/*
 * Runs one chat screen, opened from a JSON `ModelChatMain` in the "params" extra. On create it
 * shows cached messages from `ChatStorage`, then pages older messages from the server through the
 * shared request queue. If the conversation has no id yet, it first asks the server to start one.
 * Every server answer arrives in the single listener set in `setupQueueRequest`, which dispatches
 * on `RequestType`. Sent and pushed messages both go through `addMessageList`, which also advances
 * the paging `offset`. Image messages come from the camera or gallery only after a permission
 * check, and are sent as Base64.
 */
package com.quanono.ftalk.ui.activity.chat

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.quanono.ftalk.R
import com.quanono.ftalk.applicationMessage
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.extension.formateTimestampForDate
import com.quanono.ftalk.extension.formateTimestampForDateHour
import com.quanono.ftalk.extension.onChangeText
import com.quanono.ftalk.extension.setChatOpned
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelGroupDescriptionPhoto
import com.quanono.ftalk.model.ModelMessageChat
import com.quanono.ftalk.model.ModelResponseRequest
import com.quanono.ftalk.model.ModelResponseRequestSendMessage
import com.quanono.ftalk.network.request.RequestGetGroupDescription
import com.quanono.ftalk.network.request.RequestGetMessagesConversations
import com.quanono.ftalk.network.request.RequestGetStartConversation
import com.quanono.ftalk.network.request.RequestPostSendMessageChat
import com.quanono.ftalk.permission.PermissionService
import com.quanono.ftalk.storage.ChatStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.group.ProfileGroupActivity
import com.quanono.ftalk.ui.activity.home.HomeActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogCameraGalery
import com.quanono.ftalk.ui.dialog.DialogImageView
import com.quanono.ftalk.ui.recyclerview.adapter.ListChatMessagesAdapter
import com.quanono.ftalk.ui.recyclerview.decoration.RecyclerSectionMessageDecoration
import com.quanono.ftalk.utils.Base64Utils
import com.quanono.ftalk.utils.currentTimestamp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : AppCompatActivity() {

    private lateinit var chatAdapter: ListChatMessagesAdapter
    val listMessages: MutableList<ModelMessageChat> = mutableListOf()
    // Request codes that route results back to `onActivityResult` (camera, gallery) and
    // `onRequestPermissionsResult` (permissions).
    private val KEY_START_CAMERA = 1234
    private val KEY_START_GALLERY = 5432
    private val KEY_PERMISSION_CAMERA = 2944
    // Parsed from the intent, renamed and re-imaged by the group description response, and
    // serialized again for the profile screens.
    private var conversatioMain: ModelChatMain? = null
    // Null means the conversation has not been started yet. It is filled from the intent or from
    // the start-conversation response.
    private var idConversa: String? = ""
    // 1 triggers the group description request in `onStart`. The toolbar and profile button treat
    // 0 as a contact and anything else as a group.
    private var typeConversation: Int? = 0
    private var imageUri: Uri? = null
    // Starts true so the first `onStart` does not queue a second fetch on top of the one
    // `onCreate` already queued. It also blocks infinite scroll while a page is in flight.
    private var isLoading: Boolean = true
    private var pastVisibleItems: Int = 0
    private var totalItems: Int = 0
    // Server paging offset, raised by 50 per page response and by 1 per message added locally. For
    // example, one page plus two sent messages gives 52.
    private var offset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target outlives a recreation while the camera app is in front.
        imageUri = savedInstanceState?.getParcelable("imageUri")

        setContentView(R.layout.activity_chat)

        // CONF INICIAIS
        setupRecyclerViewMessages()
        setupButtonSend()
        setupBackButtonToolbar()

        intent?.let {
            val json = it.getStringExtra("params")
            val type = object : TypeToken<ModelChatMain>() {}.type
            // Everything below requires a "params" extra that parses to a `ModelChatMain`. If it
            // parses to null, the `!!` on the next lines throws.
            conversatioMain = Gson().fromJson(json, type)

            // ASSOCIA O ID DA CONVERSA A VáRIAVEL
            idConversa = conversatioMain?.id


            typeConversation = conversatioMain?.tipo

            chatAdapter.setTypeConversation(conversatioMain!!.tipo)

            // MARCA O CHAT COMO ABERTO
            setChatOpned(this.idConversa)

            // SETUPA TOOLBAR
            setupToolbar()


            // A known id loads cache and server messages at once. Otherwise the bar, cache and
            // fetch wait until `responseStartConversation` supplies the id.
            if (this.idConversa != null) {
                // FAZ OS REQUEST
                setupStartList()
                setupBarMessage()
                addRequestGetMessagesQueue()
            } else {
                // SE EH A PRIMEIRA VEZ QUE ESTA CONVERSANDO, INICIA A CONVERSA E PEGA O ID DE RESPOSTA
                addRequestStartConversation()
            }

            // Both branches get the profile button and the push listener, even before a new
            // conversation has an id.
            setupButtonProfileConversation()
            setupObserver()

        }

    }

    private fun setupObserver() {
        // A pushed message takes a sent one's path: counted in the paging offset, cached, listed
        // on the UI thread and scrolled to.
        applicationMessage.setOnReceiverListener {

            // ADD MENSAGEM A LISTA DE MENSAGENS
            addMessageList(it)

            // mostra no log
            Log.e("CHATMSG", "Mensagem Que chegou aqui -> ${it.data}")

        }
    }

    override fun onStart() {
        super.onStart()

        // The response listener is set on every start, so queue answers reach this screen again
        // after it returns from another one.
        setupQueueRequest()

        // SE A CONVERSA ESTA INICIADA, SETA TODAS AS OBSERVES E FAZ OS REQUEST (MENSAGENS E DERTAIL DO GRUPO)
        idConversa?.let { id ->

            setupChatUpdate()
            typeConversation?.let { type ->
                if (type == 1) {
                    // Only groups (type 1) fetch a description; its answer refreshes the toolbar
                    // via `resultDescriptionPhotoGroup`.
                    addRequestGetDertailGroup(id)
                }
            }

            // True only after a pause or a finished page, so coming back refetches from the
            // current offset.
            if (!isLoading) addRequestGetMessagesQueue()
        }

    }

    private fun setupChatUpdate() {
        // Marks the chat opened again after onPause cleared it, and once a new conversation has its id.
        setChatOpned(this.idConversa)
    }

    private fun addRequestStartConversation() {
        applicationQueueRequest?.showLoading(this)
        // Needs `idParticipante` when the intent had no conversation id; the `!!` throws
        // otherwise.
        applicationQueueRequest?.addRequestQueue(RequestGetStartConversation(conversatioMain?.idParticipante!!))
    }

    private fun addRequestGetDertailGroup(id: String) {
        applicationQueueRequest?.addRequestQueue(RequestGetGroupDescription(id))
    }

    private fun responseStartConversation(chat: ModelChatMain?) {
        // A null response is ignored, leaving the screen with no id, so `sendMessage` keeps
        // returning early.
        chat?.let { chat ->
            idConversa = chat.id
            setupStartList()
            setupBarMessage()
            addRequestGetMessagesQueue()
            setupChatUpdate()
        }
    }

    private fun setupButtonSend() {
        chatButtonSend.setOnClickListener {

            // An empty field turns the button into the photo entry point, matching the camera icon
            // set in `setupBarMessage`. Typed text is sent as type 3.
            if (chatEditMessage.text.toString().isEmpty()) {
                setupOpenDialogOptionSelectImage()
            } else {
                sendMessage(3, null, null)
            }
        }
    }

    private fun setupOpenDialogOptionSelectImage() {
        val permissions = arrayOf(
                Manifest.permission.CAMERA
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // The code passed here is the one `onRequestPermissionsResult` checks before opening the
        // camera/gallery dialog.
        PermissionService(this@ChatActivity, KEY_PERMISSION_CAMERA).verifyPermissions(permissions)

    }

    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        // Creates an empty media entry for the camera app to write into. Its Uri is kept because a
        // capture with `EXTRA_OUTPUT` need not return it in the result intent.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)

    }

    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK);
        intent.type = "image/*"
        startActivityForResult(intent, KEY_START_GALLERY)
    }

    private fun setupRecyclerViewMessages() {
        chatAdapter = ListChatMessagesAdapter(listMessages, this)
        chatAdapter.setOnClickListener { onClickItemLista(it) }

        val layoutManager = LinearLayoutManager(this)
        // Anchors content to the bottom, so a short chat sits near the input bar with the newest
        // message last.
        layoutManager.stackFromEnd = true

        // ADICIONA AS SECTIONS
        val sectionItemDecoration = RecyclerSectionMessageDecoration(
                resources.getDimensionPixelSize(R.dimen.heightDecorationViewMessageChat),
                true,
                getSectionCallback())

        // CONFIGURA RECYCLERVIEW
        chatList.layoutManager = layoutManager
        chatList.adapter = chatAdapter
        chatList.addItemDecoration(sectionItemDecoration)

        // ADICIONA A LISTA DE INFINITY SCROLL
        setupInfinityScroll(chatList, layoutManager)
    }

    private fun onClickItemLista(item: ModelMessageChat) {
        // Only image messages (type 1) that already have an image open the full-screen viewer.
        if (item.tipo == 1 && item.image != null) {
            DialogImageView.newInstance(item.image, item.data?.formateTimestampForDateHour(), item.tipo).show(supportFragmentManager, "")
        }
    }

    private fun setupInfinityScroll(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItems = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading) {
                    // Loads the next older page when the top is near. For example, with offset 50,
                    // 50 items and first visible position 5, a fetch is queued. Setting
                    // `isLoading` first stops repeat scroll events from queuing duplicates.
                    if (pastVisibleItems < 10 && offset <= totalItems) {
                        isLoading = true
                        addRequestGetMessagesQueue()
                    }
                }

            }


        })
    }

    private fun getSectionCallback(): RecyclerSectionMessageDecoration.SectionCallback {
        return object : RecyclerSectionMessageDecoration.SectionCallback {

            override fun isSection(position: Int): Boolean {
                // A date header is drawn above position 0 and wherever the date label changes. For
                // example, labels [A, A, B] give headers at 0 and 2.
                return (position == 0 || listMessages[position].dataLabel != listMessages[position - 1].dataLabel)
            }

            override fun getSectionHeader(position: Int): String? {
                return listMessages[position].dataLabel
            }

        }
    }

    private fun setupBackButtonToolbar() {
        chatButtonBack.setOnClickListener {
            closeActivity()
        }
    }

    private fun setupToolbar() {
        // Runs on the UI thread because it is also reached from the request-queue response
        // listener.
        runOnUiThread {
            conversatioMain?.let { main ->
                chatTitle.text = main.nome
                main.imagem?.let {
                    Picasso.get().load(it).into(chatImageProfile)
                } ?: let {
                    if (main.tipo == 0) {
                        chatImageProfile.setImageResource(R.drawable.ic_contact_default_grey)
                    } else {
                        chatImageProfile.setImageResource(R.drawable.ic_group_default_grey)
                    }
                }
            }
        }
    }

    private fun setupButtonProfileConversation() {
        chatLayoutButtonProfile.setOnClickListener {
            // ABRI PERFIL
            conversatioMain?.let {

                // Type 0 opens the user profile and any other type the group profile; both receive
                // the conversation as JSON.
                val intent = if (it.tipo == 0) Intent(this, UserProfileActivity::class.java) else Intent(this, ProfileGroupActivity::class.java)

                intent.apply {
                    putExtra("params", Gson().toJson(it))
                    startActivity(this)
                }
            }
        }
    }

    private fun closeActivity() {

        Intent(this, HomeActivity::class.java).apply {
            // `CLEAR_TOP` drops activities above an existing `HomeActivity` instead of stacking a
            // new one. Back press uses the same path.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(this)
        }

        finish()
    }

    private fun setupBarMessage() {
        chatEditMessage.onChangeText {
            // The icon reflects trimmed text, so whitespace alone still shows the camera icon.
            if (it?.trim()?.length!! > 0) {
                chatIconButtonSend.setImageResource(R.drawable.ic_send_black_grey)
            } else {
                chatIconButtonSend.setImageResource(R.drawable.ic_photo_camera_grey)
            }
        }
    }

    private fun sendImageMessage(base64Image: String) {
        sendMessage(1, base64Image, "image/png")
    }

    private fun sendMessage(typeMessage: Int, base64:String?, mimeArchive: String?) {
        // A new conversation takes messages once the server has given its id; the text stays typed.
        if (this.idConversa == null) return
        val message = chatEditMessage.text.toString().trim()
        // Requires a stored logged-in user; the `!!` throws otherwise.
        val user = UserStorage(this).getUser()!!
        val id = user.id.toInt()    // Id do Usuario logado
        val timestamp = currentTimestamp           // timestamp da mensagem
        val dataLabel = currentTimestamp.formateTimestampForDate()

        // The message is shown right away, before the server answers. Its image stays null until
        // `updateMessageResturnRequest` matches the response.
        val modelMessage = ModelMessageChat(id, typeMessage, message, null, timestamp, null, dataLabel, null)

        // ENVIA A MENSAGEM E ADD NA LISTA DIRETAMENTE
        addMessageList(modelMessage)

        // SEND MESSAGE FOR SERVER
        applicationQueueRequest?.addRequestQueue(RequestPostSendMessageChat(this.idConversa!!, timestamp.toString(), typeMessage.toString(), message, base64, mimeArchive))

        // LIMPA O CAMPO DE TEXTO
        chatEditMessage.setText("")
    }

    private fun addRequestGetMessagesQueue() {
        // Requires a conversation id; callers reach this only after `idConversa` is set.
        applicationQueueRequest?.addRequestQueue(RequestGetMessagesConversations(idConversa!!, offset.toString()))
    }

    private fun addMessageList(message: ModelMessageChat) {
        // Keeps the next page request aligned with the server, since each local message shifts the
        // older pages by one.
        offset++

        // SE A LABEL DA DATA NçO ESTA SETADA, ELA DERIVA A LABEL DO TIMESTAMP
        if (message.dataLabel == null && message.data != null) {
            // Pushed messages may come without a label; deriving it lets the section decoration
            // group them by date.
            message.dataLabel = message.data!!.formateTimestampForDate()
        }

        // SALVA A MENSAGEM
        ChatStorage(this).addMessage(message, this.idConversa!!)

        // ATUALIZA A LISTA
        runOnUiThread {
            // The list is changed inside the UI runnable so the adapter never sees a size change
            // it was not told about.
            listMessages.add(message)
            chatAdapter.notifyDataSetChanged()
            chatList.scrollToPosition(listMessages.count() - 1)
        }
    }

    // ATUALIZA A IMAGEM DA MENSAGEM ENVIADA COM A RESPOSTA DO SERVIDOR
    private fun updateMessageResturnRequest(response: ModelResponseRequestSendMessage?) {
        // The sent message is found by timestamp equality with `timestampGerado`. Every match gets
        // the returned image, and the item is redrawn on the UI thread.
        listMessages.forEachIndexed { index, it ->
            if (it.data == response?.timestampGerado?.toLong()) {
                runOnUiThread {
                    it.image = response?.image
                    chatAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    private fun setupStartList() {
        // Cached messages are shown first without changing the offset, so the first server page
        // (offset 0) clears and replaces them.
        ChatStorage(this).getMessages(this.idConversa!!)?.let {
            if (it.count() > 0) {
                runOnUiThread {
                    listMessages.addAll(it)
                    chatAdapter.notifyDataSetChanged()
                }
            }
        }

    }

    // ADICIONA PARAMENTRO PARA ADICIONAR TUDO CASO TOTALMENTE OU PARCIALMENTE
    private fun populateListMessages(data: List<ModelMessageChat>, isAllMessage: Boolean) {
        // A full load replaces everything; a partial load is an older page.
        if (isAllMessage) {
            listMessages.clear()
        }

        // Older messages are inserted at the top, then the whole list, not just the new page, is
        // written back to storage.
        listMessages.addAll(0, data)

        // SALVA AS MENSAGENS
        ChatStorage(this).saveMessages(listMessages, idConversa!!)

        // ATUALIZA A LISTA
        runOnUiThread {
            if (isAllMessage) {
                (chatList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

                val recyclerViewState = chatList.layoutManager?.onSaveInstanceState()
                chatAdapter.notifyDataSetChanged()
                chatList.layoutManager?.onRestoreInstanceState(recyclerViewState)
                // Scrolls to the last message of the loaded page, which is the newest one when the
                // list was cleared.
                chatList.scrollToPosition(data.count() - 1)
            } else {
                // A range insert at the top lets the layout manager keep the user's current scroll
                // position.
                chatAdapter.notifyItemRangeInserted(0, data.count())
            }
            // Cleared on the UI thread after the adapter update, so scrolling cannot request
            // another page before this one is shown.
            isLoading = false
        }
    }

    // FAZ A ALTERACAO DO NOME E IMAGEM DA CONVERSA
    private fun resultDescriptionPhotoGroup(descriptionPhoto: ModelGroupDescriptionPhoto) {
        // The group description is shown as the conversation name.
        conversatioMain?.nome = descriptionPhoto.descricao
        conversatioMain?.imagem = descriptionPhoto.imagem
        setupToolbar()
    }

    override fun onPause() {
        super.onPause()

        // DESMARCA O CHAT COMO ABERTO
        setChatOpned(null)

        // CANCELA OS REQUEST DE MENSAGENS DA LISTA
        applicationQueueRequest?.cancelRequests()
        // Cancelled page requests would otherwise leave loading stuck at true; resetting lets
        // `onStart` fetch again.
        isLoading = false
    }

    override fun onBackPressed() {
        closeActivity()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == KEY_PERMISSION_CAMERA) {
            // Only the first result, the camera permission, decides whether the camera/gallery
            // dialog opens.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogCameraGalery(this)
                    .setOnClickCamera { openCamera() }
                    .setOnClickGalery { openGallery() }
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == KEY_START_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                // Uses the Uri created in `openCamera`, restored in `onCreate` if the activity was
                // recreated meanwhile.
                sendImageMessage(Base64Utils.getBase64FromUri(this, imageUri!!))
            } else {
                // A cancelled or failed capture leaves the entry empty, so it leaves the gallery.
                imageUri?.let { contentResolver.delete(it, null, null) }
            }
        } else if (requestCode == KEY_START_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // Gallery results carry the picked image Uri in the intent data. It is sent
                    // with the same "image/png" mime type as camera shots.
                    sendImageMessage(Base64Utils.getBase64FromUri(this, it.data!!))
                }
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in `onCreate`.
        outState.putParcelable("imageUri", imageUri)
    }

    private fun setupQueueRequest() {
        // Single dispatcher for every queued request; a failed status shows the server message, or
        // a generic one, in an alert.
        applicationQueueRequest?.setOnResponseListener { result: ModelResponseRequest, typeRequest: RequestType ->

            if (result.status) {

                when (typeRequest) {

                    // Page responses are applied only if they belong to the current conversation.
                    // `offset == 0` is read before the `+= 50`, so only the first page clears the
                    // list.
                    RequestType.CHAT_MESSAGES_CONVERSATION -> {
                        isLoading = false
                        RequestGetMessagesConversations.responseRequest(result.data)?.let {
                            // VERIFICO SE A RESPOSTA VEIO DA CONVERSA CORRETA E FAZ A INSERCAO
                            if (it.id == this.idConversa) {
                                // LIMPA A LISTA A PARTIR DE ESSA RESPOSTA
                                populateListMessages(it.mensagens, offset == 0)
                                Log.e("CHATLOG", "ATUALIZOU A LISTA DE MENSAGENS")
                            }
                        }
                        // Raised even when the response was ignored or empty, so the scroll guard
                        // `offset <= totalItems` eventually stops paging.
                        offset += 50
                    }

                    // Attaches the server-side image to the local message with the matching
                    // timestamp.
                    RequestType.CHAT_SEND_MESSAGE -> {
                        RequestPostSendMessageChat.responseRequest(result.data).also {
                            updateMessageResturnRequest(it)
                        }
                    }

                    // Receives the new conversation id and starts the same list setup that a known
                    // id gets in `onCreate`.
                    RequestType.CHAT_START_CONVERSATION -> {
                        RequestGetStartConversation.responseRequest(result.data).also {
                            responseStartConversation(it)
                        }
                    }

                    // Updates the toolbar with the group's current description and image.
                    RequestType.CHAT_GET_DESCRIPTION_IMAGE -> {
                        RequestGetGroupDescription.responseRequest(result.data).also {
                            resultDescriptionPhotoGroup(it)
                        }
                    }

                    else -> {
                    }

                }

            } else {

                // MOSTRA ERRO
                AlertManager(this).showAlert(AlertType.ERROR, null, result.msg ?: resources.getString(R.string.algoErradoAconteceu))

                // MOSTRA NO LOG
                Log.e("CHATLOG", "Result Erro: ${result.msg}")
            }

        }
    }

}
