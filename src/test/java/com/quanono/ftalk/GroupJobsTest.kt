/*
 * Creates a group from the contact picker through the finish screen to its chat, and exercises the
 * group profile's rename, photo, add and remove actions, checking results against the server's
 * state. Tests log in through the base class's login and seed ContactStorage from the server's
 * users with storeContacts. They then drive real views, reaching list rows through row, which
 * scrolls and idles so the row is bound first. Robolectric records screen changes without running
 * them. So the tests launch the recorded intents and hand activity results back through the
 * shadows.
 */
package com.quanono.ftalk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.activity.group.FinishDetailGroupActivity
import com.quanono.ftalk.ui.activity.group.GroupParticipantsActivity
import com.quanono.ftalk.ui.activity.group.ProfileGroupActivity
import com.quanono.ftalk.ui.activity.group.ProfileGroupActivityCOpia
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A new group, the group's profile.
 */
class GroupJobsTest : ServerTestBase() {

    /**
     * Contacts are built from the server's users in the order the logins are given, so picker row
     * positions follow that order. A login the server lacks makes first throw. The hash is stored
     * once with a leading # and once bare.
     */
    private fun storeContacts(vararg logins: String) = ContactStorage(context).saveContacts(
        logins.map { login -> server.estado.usuarios.first { it.login == login } }
            .map { ModelContact(it.id, "#${it.hash}", it.nome, null, it.hash, null) }
    )

    private fun Activity.row(list: Int, position: Int): View {
        val recycler = findViewById<RecyclerView>(list)
        // A RecyclerView has holders only for rows it has bound, so the row is scrolled to and the
        // looper idled before the lookup. The !! fails the test if the row is still unbound.
        recycler.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * isShown is false when the view or any ancestor is not visible, so it also reflects hidden
     * parent layouts.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    @Test
    fun newGroupNeedsAParticipantThenIsCreatedWithNameAndPhotoAndItsChatOpens() {
        login("motorista")
        storeContacts("maria", "carlos")
        val picker = launch(GroupParticipantsActivity::class.java)
        // Pressing next with no participant selected shows an alert and starts no screen.
        picker.findViewById<View>(R.id.groupParticipantsNextStage).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Selecione ao menos um participante", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(context).nextStartedActivity)

        // Rows 0 and 1 are the two stored contacts, so the finish screen counts 2. The server's
        // list for the new group is 1, 2, 3, which also holds the creator's id 1.
        picker.row(R.id.groupParticipantsListContacts, 0).performClick()
        picker.row(R.id.groupParticipantsListContacts, 1).performClick()
        picker.findViewById<View>(R.id.groupParticipantsNextStage).performClick()
        val finish = launch(FinishDetailGroupActivity::class.java, nextStarted())
        assertEquals("2", finish.text(R.id.finishDetailGroupQuantityParticipants))

        // Tapping the image asks for permissions, and the test grants one result before choosing
        // the gallery in the dialog.
        finish.findViewById<View>(R.id.finishDetailGroupLayoutImage).performClick()
        val permissions = shadowOf(finish).lastRequestedPermission
        finish.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCameraGaleryGaleria).performClick()
        val photo = Uri.parse("content://galeria/1")
        // The content URI is registered before the gallery result is delivered, so the screen can
        // read these bytes from it when it handles the result.
        shadowOf(context.contentResolver).registerInputStream(photo, "foto".byteInputStream())
        shadowOf(finish).receiveResult(shadowOf(finish).nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))
        finish.findViewById<EditText>(R.id.finishDetailGroupEditNameGroup).setText("Viagem")
        // The finish button creates the group on the server with the typed name, the participants
        // and the uploaded photo. It then opens the chat, whose params JSON carries the new
        // group's id.
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()

        val chat = nextStarted()
        val group = server.estado.conversas.last()
        assertEquals("Viagem", group.nome)
        assertEquals(listOf(1, 2, 3), group.participantes)
        assertEquals("foto", String(server.estado.fotos.values.last().bytes))
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(group.id, Gson().fromJson(chat.getStringExtra("params"), ModelChatMain::class.java).id)
    }

    @Test
    fun aCameraPhotoOutlivesTheScreensRecreationForANewGroupAndTheGroupsProfile() {
        login("motorista")
        val participant = Gson().toJson(listOf(ModelContact(2, "#MAR1A", "Maria Souza", null, "MAR1A", null)))
        // The finish screen is built directly, with one participant of id 2 passed as JSON in
        // params, so no picker is needed.
        val newGroup = Robolectric.buildActivity(FinishDetailGroupActivity::class.java, Intent().putExtra("params", participant)).setup()
        newGroup.get().findViewById<View>(R.id.finishDetailGroupLayoutImage).performClick()
        // The helper grants the permissions, picks the camera and registers the bytes at the
        // capture's EXTRA_OUTPUT URI. It then recreates the activity and gives the result to the
        // new instance. The uploaded bytes therefore show that the capture target survived
        // recreation.
        val finish = newGroup.cameraPhotoAcrossRecreation("nova".toByteArray())
        finish.findViewById<EditText>(R.id.finishDetailGroupEditNameGroup).setText("Viagem")
        finish.findViewById<View>(R.id.finishDetailGroupFABFinishGroup).performClick()
        nextStarted()
        assertEquals("nova", String(server.estado.fotos.values.last().bytes))

        // Both profile screens get the same group 2 params. Each upload uses the screen's simple
        // name as its bytes, so the last stored photo shows which screen sent it.
        val team = Intent().putExtra("params", """{"id":"2","tipo":1,"nome":"Equipe"}""")
        for (screen in listOf(ProfileGroupActivity::class.java, ProfileGroupActivityCOpia::class.java)) {
            val profile = Robolectric.buildActivity(screen, team).setup().also { waitQueue() }
            profile.get().findViewById<View>(R.id.profileGroupFABCamera).performClick()
            val asked = shadowOf(profile.get()).lastRequestedPermission
            // The first permission request is answered with no permissions at all. The helper then
            // answers the last request it finds with grants for every permission asked.
            profile.get().onRequestPermissionsResult(asked.requestCode, arrayOf(), IntArray(0))
            profile.cameraPhotoAcrossRecreation(screen.simpleName.toByteArray())
            waitQueue()
            assertEquals(screen.simpleName, String(server.estado.fotos.values.last().bytes))
        }
    }

    private fun openTeam(): ProfileGroupActivity {
        val profile = launch(
            ProfileGroupActivity::class.java,
            Intent().putExtra("params", """{"id":"2","tipo":1,"nome":"Equipe"}""")
        )
        // The wait lets the group's data arrive from the server. The participant count of 3 and
        // the creator line guard each test's starting state.
        waitQueue()
        assertEquals("3", profile.text(R.id.profileGroupQuantityParticipants))
        assertEquals("Criado por João Motorista", profile.text(R.id.profileGroupCreatedBy))
        return profile
    }

    @Test
    fun theCreatorRenamesAddsAndRemovesParticipants() {
        login("motorista")
        storeContacts("maria", "carlos", "ana")
        val profile = openTeam()
        assertTrue(profile.shown(R.id.profileGroupIcEdit))
        assertTrue(profile.shown(R.id.profileGroupFABCamera))
        assertTrue(profile.shown(R.id.profileGroupAddContact))

        // The rename dialog's positive button sends the new name. After the queue drains, both the
        // screen and the server show it.
        profile.findViewById<View>(R.id.profileGroupLayoutBackgroundName).performClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.dialogCustomInput).setText("Time")
        rename.findViewById<View>(R.id.dialogCustomPositive).performClick()
        waitQueue()
        assertEquals("Time", profile.text(R.id.profileGroupName))
        assertEquals("Time", server.estado.conversa("2")!!.nome)

        profile.findViewById<View>(R.id.profileGroupAddContact).performClick()
        // The add button starts the picker for a result. The picker is run from that intent with
        // rows 0 and 2 chosen, and its result code and intent are handed back to the profile by
        // hand.
        val add = shadowOf(profile).nextStartedActivityForResult
        val picker = launch(GroupParticipantsActivity::class.java, add.intent)
        picker.row(R.id.groupParticipantsListContacts, 0).performClick()
        picker.row(R.id.groupParticipantsListContacts, 2).performClick()
        picker.findViewById<View>(R.id.groupParticipantsNextStage).performClick()
        val result = shadowOf(picker)
        shadowOf(profile).receiveResult(add.intent, result.resultCode, result.resultIntent)
        waitQueue()
        // The server's list gains only id 4, and the screen's count moves from 3 to 4.
        assertEquals(listOf(1, 2, 3, 4), server.estado.conversa("2")!!.participantes)
        assertEquals("4", profile.text(R.id.profileGroupQuantityParticipants))

        // A long press on row 1 followed by confirming in the dialog removes id 2. That leaves 1,
        // 3, 4 on the server and a count of 3.
        profile.row(R.id.profileGrupRecyclerViewParticipants, 1).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCustomPositive).performClick()
        waitQueue()
        assertEquals(listOf(1, 3, 4), server.estado.conversa("2")!!.participantes)
        assertEquals("3", profile.text(R.id.profileGroupQuantityParticipants))
    }

    @Test
    fun aParticipantWhoIsNotTheCreatorMayNotChangeTheGroup() {
        login("maria")
        val profile = openTeam()
        // For a participant who is not the creator, the edit icon, camera button and add button
        // are all hidden.
        assertFalse(profile.shown(R.id.profileGroupIcEdit))
        assertFalse(profile.shown(R.id.profileGroupFABCamera))
        assertFalse(profile.shown(R.id.profileGroupAddContact))

        // A long press only shows a toast, and the server keeps all 3 participants.
        profile.row(R.id.profileGrupRecyclerViewParticipants, 0).performLongClick()
        assertEquals("Apenas o criador do grupo pode remover participantes", ShadowToast.getTextOfLatestToast())
        assertEquals(3, server.estado.conversa("2")!!.participantes.size)
    }
}
