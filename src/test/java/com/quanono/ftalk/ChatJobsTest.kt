/*
 * Drives ChatActivity under Robolectric against the test server's estado, covering paged loading,
 * day headers, sending text and photos, starting a conversation, and pushed messages. Each test
 * logs in and opens the chat through open, which serializes a ModelChatMain into the params extra.
 * After each action it calls waitQueue or waitUntil before asserting. Checks read the screen
 * through listMessages, the layout manager and views, and read the server through mensagens and
 * estado.
 */
package com.quanono.ftalk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelMessageChat
import com.quanono.ftalk.service.FtalkMessagingService
import com.quanono.ftalk.storage.ChatStorage
import com.quanono.ftalk.stubs.Mensagem
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.activity.group.ProfileGroupActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The chat, as "motorista": conversation "1" with Maria has 60 seeded messages (30 on 13 and 30 on 14 May 2024),
 * "2" is the group "Equipe".
 */
class ChatJobsTest : ServerTestBase() {

    private lateinit var screen: ActivityController<ChatActivity>

    /** Opens the chat; [typed] is sent before the server can answer anything. */
    private fun open(id: String?, tipo: Int = 0, contato: Int? = 2, typed: String? = null): ChatActivity {
        login("motorista")
        val chat = ModelChatMain(id, tipo, contato, "Conversa", null, null, null, null, null, null)
        val intent = Intent(context, ChatActivity::class.java).putExtra("params", Gson().toJson(chat))
        // Setup and the optional send run while this thread holds estado's monitor; waitQueue is
        // reached only after the monitor is released.
        synchronized(server.estado) {
            screen = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
            typed?.let { screen.get().send(it) }
        }
        return screen.get().also { waitQueue() }
    }

    private val ChatActivity.layout get() = findViewById<RecyclerView>(R.id.chatList).layoutManager as LinearLayoutManager

    private fun ChatActivity.textos() = listMessages.map { it.mensagem }

    /** Positions of the rows laid out now that have room for a day header above them. */
    private fun ChatActivity.headers() = with(layout) {
        (0 until childCount).map { getChildAt(it)!! }.filter { getTopDecorationHeight(it) > 0 }.map { getPosition(it) }
    }

    /**
     * The default condition waits until the row is laid out. Callers pass their own condition when
     * the scroll should trigger a page load instead.
     */
    private fun ChatActivity.scrollTo(position: Int, until: () -> Boolean = { layout.findViewByPosition(position) != null }) {
        findViewById<RecyclerView>(R.id.chatList).scrollToPosition(position)
        waitUntil(until)
    }

    /**
     * Clicking send with empty text is how the photo test reaches the permission request.
     */
    private fun ChatActivity.send(text: String) {
        findViewById<TextView>(R.id.chatEditMessage).text = text
        findViewById<View>(R.id.chatButtonSend).performClick()
    }

    private fun mensagens(id: String) = server.estado.conversa(id)!!.mensagens

    @Test
    fun openingShowsTheNewestPageCachedWithDayHeadersAndTheNewestAtTheBottom() {
        val chat = open("1")
        // The newest 50 of 60 messages, 11 through 60, oldest first.
        assertEquals((11..60).map { "Mensagem $it" }, chat.textos())
        // Index 49 is the last of 50 rows, so the newest message sits at the bottom.
        assertEquals(49, chat.layout.findLastVisibleItemPosition())
        assertEquals(50, ChatStorage(context).getMessages("1")!!.size)
        chat.scrollTo(20)
        // Index 20 holds message 31, the first of the second day, so it is the only laid-out row
        // with header room.
        assertEquals(listOf(20), chat.headers())
        assertEquals("14/05/2024", chat.listMessages[20].dataLabel)

        // Reopened with one message cached, the list is drawn from the cache before the server answers.
        ChatStorage(context).saveMessages(chat.listMessages.takeLast(1), "1")
        val again = synchronized(server.estado) {
            launch(ChatActivity::class.java, chat.intent).also { waitUntil { it.layout.childCount == 1 } }
        }
        waitQueue()
        assertEquals(49, again.layout.findLastVisibleItemPosition())
        assertEquals(50, again.listMessages.size)
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderPageOnceAndHeadersFollowTheDays() {
        val chat = open("1")
        // Reaching index 0 of the 50 rows must fetch the older page, growing the list to 60.
        chat.scrollTo(0) { chat.listMessages.size == 60 }
        waitQueue()
        assertEquals((1..60).map { "Mensagem $it" }, chat.textos())
        chat.scrollTo(0)
        waitQueue()
        // A second scroll to the top must not fetch again, so the size stays 60.
        assertEquals(60, chat.listMessages.size)
        // Index 0 now holds message 1, the first of the first day; index 30 holds message 31, the
        // first of the second.
        assertEquals(listOf(0), chat.headers())
        chat.scrollTo(30)
        assertEquals(listOf(30), chat.headers())
    }

    @Test
    fun aSentTextAppearsAtOnceAndTheServerStoresItWithItsTimestamp() {
        val chat = open("1")
        chat.send("Olá Maria")
        // The text is appended locally before the server has answered.
        assertEquals("Olá Maria", chat.listMessages.last().mensagem)
        waitUntil { chat.layout.findLastVisibleItemPosition() == 50 }
        waitQueue()
        val stored = mensagens("1").last()
        assertEquals("Olá Maria", stored.mensagem)
        // The server keeps the timestamp the app assigned, so the local and stored rows agree.
        assertEquals(chat.listMessages.last().data, stored.data)
        assertEquals("", chat.findViewById<TextView>(R.id.chatEditMessage).text.toString())
    }

    @Test
    fun aPhotoFromTheGalleryOrTheCameraIsSentAndItsRowGetsTheServersUrl() {
        val chat = open("1")
        chat.send("")
        val asked = shadowOf(chat).lastRequestedPermission
        // A zero-filled IntArray reports each permission as PERMISSION_GRANTED, which is 0.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCameraGaleryGaleria).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)

        // A PNG from the app's drawables is served for the picked URI, so the bytes the server
        // saved can be compared.
        val png = File("src/main/res/drawable/ic_photo_camera_grey.png").readBytes()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(context.contentResolver).registerInputStream(uri, png.inputStream())
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // tipo 1 is an image row, and it is listed before the upload completes.
        assertEquals(1, chat.listMessages.last().tipo)
        waitQueue()
        val stored = mensagens("1").last()
        assertEquals(stored.image, chat.listMessages.last().image)
        assertTrue(server.estado.fotos.values.last().bytes.contentEquals(png))

        chat.send("")
        // The camera path is taken with the given bytes; the returned activity is the one to check
        // afterwards.
        val again = screen.cameraPhotoAcrossRecreation("camera".toByteArray())
        assertEquals(1, again.listMessages.last().tipo)
        waitQueue()
        assertEquals("camera", String(server.estado.fotos.values.last().bytes))
    }

    @Test
    fun aFirstMessageToAContactStartsTheConversationWhosePushesThenAppear() {
        // No conversation exists yet, and the text is sent while setup still holds estado's
        // monitor.
        val chat = open(null, contato = 3, typed = "Oi Carlos")
        // The server must already have created the conversation between users 1 and 3.
        val conversa = server.estado.conversaEntre(1, 3)!!
        assertEquals(listOf<String>(), chat.textos())
        chat.findViewById<View>(R.id.chatButtonSend).performClick()
        waitQueue()
        // After the next click and the queue drain, the server holds exactly the typed text.
        assertEquals(listOf("Oi Carlos"), conversa.mensagens.map { it.mensagem })
        push(conversa.id, "Oi João")
        // A push to the new conversation's id shows in the open chat, so the screen now follows
        // the created conversation.
        assertEquals(listOf("Oi Carlos", "Oi João"), chat.textos())
    }

    /** Maria's message, stored by the server and pushed to the app. */
    private fun push(idConversa: String, text: String) {
        // The pushed message reuses the timestamp of the last message in conversation 1, so it
        // falls on that conversation's last day.
        val message = ModelMessageChat(2, 3, text, null, mensagens("1").last().data, "Maria Souza", null, idConversa)
        // It is stored on the server first, so a later page fetch also contains it. It is then
        // handed to the messaging service as a data payload under the mensagem key.
        synchronized(server.estado) { mensagens(idConversa) += Mensagem(2, 3, text, null, message.data!!, "Maria Souza", idConversa) }
        FtalkMessagingService().onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").addData("mensagem", Gson().toJson(message)).build()
        )
    }

    @Test
    fun aPushedMessageAppearsOnlyInItsOpenConversation() {
        val chat = open("1")
        // A push for conversation 2 is ignored, so only the second push adds a row, making 51.
        push("2", "Para o grupo")
        push("1", "Chegou")
        waitUntil { chat.listMessages.size == 51 }
        assertEquals("Chegou", chat.listMessages.last().mensagem)
        // Sharing the timestamp of message 60, the pushed row gets the same day label as row 49.
        assertEquals(chat.listMessages[49].dataLabel, chat.listMessages.last().dataLabel)
        waitUntil { chat.layout.findLastVisibleItemPosition() == 50 }
        chat.scrollTo(0) { chat.listMessages.size > 51 }
        waitQueue()
        // The older page is prepended without duplicating the pushed message, which stays last.
        assertEquals((1..60).map { "Mensagem $it" } + "Chegou", chat.textos())
    }

    @Test
    fun theHeaderOpensTheContactsProfileOrTheGroupsWhoseNameComesFromTheServer() {
        open("1").findViewById<View>(R.id.chatLayoutButtonProfile).performClick()
        assertEquals(UserProfileActivity::class.java.name, nextStarted().component!!.className)

        val group = open("2", tipo = 1, contato = null)
        // The title comes from the server's group name, not the name passed in params.
        assertEquals("Equipe", group.findViewById<TextView>(R.id.chatTitle).text.toString())
        group.findViewById<View>(R.id.chatLayoutButtonProfile).performClick()
        val profile = nextStarted()
        assertEquals(ProfileGroupActivity::class.java.name, profile.component!!.className)
        assertTrue(profile.getStringExtra("params")!!.contains("\"id\":\"2\""))
    }
}
