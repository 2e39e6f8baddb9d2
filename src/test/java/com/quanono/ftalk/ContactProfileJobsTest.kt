/*
 * Drives ContactActivity, ProfileActivity and UserProfileActivity under Robolectric against the
 * test server. It covers the contact list, adding a contact by hash, deleting one, opening a chat,
 * renaming, sharing, photo changes, logout, and another user's profile. Rows are read by binding
 * the list's adapter directly, and dialogs through ShadowDialog. Images are blank PNGs built with
 * ImageIO whose widths tell which picture is on screen. Each check compares the screen, the local
 * storage classes and server.estado.
 */
package com.quanono.ftalk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.quanono.ftalk.model.ModelChatMain
import com.quanono.ftalk.network.request.RequestPostSendStopTripAntt
import com.quanono.ftalk.storage.ContactStorage
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.activity.contact.ContactActivity
import com.quanono.ftalk.ui.activity.profile.ProfileActivity
import com.quanono.ftalk.ui.activity.profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Contacts, own profile, another user's profile.
 */
class ContactProfileJobsTest : ServerTestBase() {

    private fun contacts(): ContactActivity {
        login("motorista")
        // Calls waitQueue before returning, so tests read the list after the queued work has run.
        return launch(ContactActivity::class.java).also { waitQueue() }
    }

    /** The rows as the list's adapter binds them (the list may not be laid out yet). */
    @Suppress("UNCHECKED_CAST")
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.contactListContact)
        // The unchecked cast lets a holder of any type be passed back to bindViewHolder.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder is created and bound for each position, so the rows exist and carry the
        // adapter's listeners even before layout. Each call builds new views.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    private fun names(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.itemContactNome).text.toString() }

    /**
     * The contact count is read from the action bar subtitle.
     */
    private fun subtitle(activity: Activity) = (activity as AppCompatActivity).supportActionBar!!.subtitle.toString()

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * These look up the input and the positive button of the shared dialog layout in the latest
     * dialog.
     */
    private fun dialogInput() = dialog().findViewById<TextView>(R.id.dialogCustomInput)

    private fun dialogPositive() = dialog().findViewById<Button>(R.id.dialogCustomPositive)

    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        // A new BufferedImage is all black. Only its size matters, since the width later
        // identifies which picture is displayed.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Picasso hands its results over in batches after 200 ms of the looper's clock. */
    private fun waitShown(image: ImageView, width: Int) = waitUntil {
        // Each check advances the main looper 200 ms, until the ImageView holds a bitmap of the
        // expected width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        (image.drawable as? BitmapDrawable)?.bitmap?.width == width
    }

    @Test
    fun contactsListTheFixedRowsThenTheContactsAndAddOneByHash() {
        val activity = contacts()
        // The two fixed rows come first, then the contacts; the subtitle counts only the two
        // contacts.
        assertEquals(listOf("Adicionar contato", "Novo grupo", "Carlos Lima", "Maria Souza"), names(activity))
        assertEquals("2 contatos", subtitle(activity))

        // Row 0 is the add-contact row; its click opens the hash dialog.
        rows(activity)[0].performClick()
        dialogInput().text = "ANA42"
        dialogPositive().performClick()
        waitQueue()
        // The server appends the new contact's id 4 after 2 and 3.
        assertEquals(listOf(2, 3, 4), server.estado.usuario(1)!!.contatos)
        // The added contact appears at index 2, ahead of both existing ones, and the count becomes
        // 3.
        assertEquals("Ana Paula", names(activity)[2])
        assertEquals("3 contatos", subtitle(activity))
    }

    @Test
    fun contactHashMustHaveExactlyFiveCharacters() {
        val activity = contacts()
        rows(activity)[0].performClick()
        dialogInput().text = "ANA4"
        // Four characters leave the positive button disabled.
        assertFalse(dialogPositive().isEnabled)
        dialogInput().text = "ANA42X"
        // A sixth typed character is dropped, leaving five, and the button enables.
        assertEquals("ANA42", dialogInput().text.toString())
        assertTrue(dialogPositive().isEnabled)
    }

    @Test
    fun longPressDeletesTheContact() {
        val activity = contacts()
        // Row 2 is the first real contact. A long press asks for confirmation, naming the contact
        // in upper case.
        rows(activity)[2].performLongClick()
        assertEquals(
            "Deseja excluir CARLOS LIMA dos seus contatos?",
            dialog().findViewById<TextView>(R.id.dialogCustomMessage).text.toString()
        )
        dialogPositive().performClick()
        waitQueue()
        // Confirming removes the contact on the server, from the list and from the count, which
        // switches to the singular form.
        assertEquals(listOf(2), server.estado.usuario(1)!!.contatos)
        assertEquals(listOf("Adicionar contato", "Novo grupo", "Maria Souza"), names(activity))
        assertEquals("1 contato", subtitle(activity))
    }

    @Test
    fun tapOnAContactWithoutConversationOpensTheChatWithAPreparedOne() {
        val activity = contacts()
        rows(activity)[2].performClick()
        val intent = nextStarted()
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        val chat = Gson().fromJson(intent.getStringExtra("params"), ModelChatMain::class.java)
        // The prepared ModelChatMain has no id yet but carries the contact's id, name and hash,
        // and the contacts screen finishes.
        assertNull(chat.id)
        assertEquals(3, chat.idParticipante)
        assertEquals("Carlos Lima", chat.nome)
        assertEquals("CARL0", chat.hashUser)
        assertTrue(activity.isFinishing)
    }

    /**
     * Kept so the photo test can recreate the activity through cameraPhotoAcrossRecreation.
     */
    private lateinit var screen: ActivityController<ProfileActivity>

    private fun profile(): ProfileActivity {
        login("motorista")
        screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        return screen.get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun ownProfileShowsTheUserRenamesAndSharesTheProfile() {
        // The user's foto is set to the result of guardarFoto for a 7-pixel-wide PNG, so a width
        // of 7 proves the picture came from the server.
        server.estado.usuario(1)!!.foto = server.estado.guardarFoto(Base64.getEncoder().encodeToString(png(7, 5)), null)
        val activity = profile()
        assertEquals("João Motorista", text(activity, R.id.profileEdtName))
        assertEquals("#AB12C", text(activity, R.id.profileHash))
        assertEquals("Versão: 2.2.3", text(activity, R.id.profileVersionNumber))
        waitShown(activity.findViewById(R.id.profileImgUser), 7)

        activity.findViewById<View>(R.id.profileViewChangeName).performClick()
        assertEquals("João Motorista", dialogInput().text.toString())
        dialogInput().text = "João Silva"
        dialogPositive().performClick()
        waitQueue()
        // The new name reaches the screen, UserStorage and the server.
        assertEquals("João Silva", text(activity, R.id.profileEdtName))
        assertEquals("João Silva", UserStorage(context).getUser()!!.nome)
        assertEquals("João Silva", server.estado.usuario(1)!!.nome)

        shadowOf(activity).clickMenuItem(R.id.meuUserProfileShareProfile)
        // Sharing starts a chooser, and the wrapped share intent is read from its EXTRA_INTENT.
        val shared = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Fale comigo pelo FTalk!\nJoão Silva #AB12C", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Opening the photo menu first asks for permissions. They are granted both in the shadow and
     * through the result callback before the dialog option is clicked.
     */
    private fun choosePhotoAction(activity: ProfileActivity, id: Int) {
        activity.findViewById<View>(R.id.profileFABChangeImg).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).grantPermissions(*asked.requestedPermissions)
        val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
        dialog().findViewById<View>(id).performClick()
    }

    @Test
    fun newPhotoFromTheGalleryOrTheCameraIsShownFromTheServerAndARemovedOneFallsBackToThePlaceholder() {
        val activity = profile()
        val image = activity.findViewById<ImageView>(R.id.profileImgUser)
        val uri = Uri.parse("content://galeria/1")
        // This stream is served when the activity opens the URI, giving a 9 by 3 PNG.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(9, 3)))
        choosePhotoAction(activity, R.id.dialogCameraGaleryGaleria)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        waitQueue()
        val url = server.estado.usuario(1)!!.foto!!
        // The server's new foto value is also cached in UserStorage.
        assertEquals(url, UserStorage(context).getUser()!!.foto_usuario)
        // A width of 9 shows the uploaded picture was loaded back.
        waitShown(image, 9)

        choosePhotoAction(activity, R.id.dialogCameraGaleryRemover)
        dialogPositive().performClick()
        waitQueue()
        // After confirming removal, server and storage lose the photo and the ImageView shows
        // ic_person_grey.
        assertNull(server.estado.usuario(1)!!.foto)
        assertNull(UserStorage(context).getUser()!!.foto_usuario)
        assertEquals(R.drawable.ic_person_grey, shadowOf(image.drawable).createdFromResId)

        activity.findViewById<View>(R.id.profileFABChangeImg).performClick()
        // The camera path is driven with PNG bytes, and the recreated activity is returned for the
        // display check.
        val again = screen.cameraPhotoAcrossRecreation(png(4, 6))
        waitQueue()
        // The server receives exactly those bytes, and the recreated screen shows a 4-wide bitmap.
        assertTrue(server.estado.fotos.values.last().bytes.contentEquals(png(4, 6)))
        waitShown(again.findViewById(R.id.profileImgUser), 4)
    }

    @Test
    fun logoutWithPendingActionsWarnsAndWithoutThemReturnsToTheSplash() {
        val activity = profile()
        val pending = RequestPostSendStopTripAntt(tripId = 10, date = 1L, actionId = 3)
        // One pending request queued for sending blocks logout.
        RequestPendingStorage(context).addRequestList(pending)
        activity.findViewById<View>(R.id.profileButtonLogoutAccount).performClick()
        assertEquals(
            "Há ações pendentes de envio. Conecte-se à internet e aguarde o envio antes de sair.",
            dialog().findViewById<TextView>(R.id.dialogCustomMessage).text.toString()
        )
        dialogPositive().performClick()
        // Confirming only closes the warning; the user stays logged in.
        assertFalse(dialog().isShowing)
        assertTrue(TokenStorage(context).isAuthenticatedUser())

        // With the queue empty, logout opens SplashActivity, drops the token and ends the server
        // session.
        RequestPendingStorage(context).removeRequest(pending)
        activity.findViewById<View>(R.id.profileButtonLogoutAccount).performClick()
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(TokenStorage(context).isAuthenticatedUser())
        assertTrue(server.estado.sessoes.isEmpty())
    }

    /**
     * Opens another user's profile from params holding only a name and a hash, without calling
     * waitQueue.
     */
    private fun userProfile(hash: String, name: String): UserProfileActivity {
        login("motorista")
        val chat = ModelChatMain(null, 0, null, name, null, null, null, null, hash, null)
        val intent = Intent(context, UserProfileActivity::class.java).putExtra("params", Gson().toJson(chat))
        return launch(UserProfileActivity::class.java, intent)
    }

    @Test
    fun anotherUsersProfileShowsTheHashAndAddsTheContact() {
        val activity = userProfile("ANA42", "Ana Paula")
        val add = activity.findViewById<View>(R.id.userProfileButtonAddInListContact)
        // The hash is shown with a leading #, and the add button starts visible.
        assertEquals("#ANA42", text(activity, R.id.userProfileHash))
        assertEquals("Ana Paula", text(activity, R.id.userProfileName))
        assertEquals(View.VISIBLE, add.visibility)

        add.performClick()
        waitQueue()
        // Adding stores the id on the server and the contact locally, where it is found by the
        // #-prefixed hash; the button then hides.
        assertEquals(listOf(2, 3, 4), server.estado.usuario(1)!!.contatos)
        assertTrue(ContactStorage(context).verifyExistContact("#ANA42"))
        assertEquals(View.INVISIBLE, add.visibility)
    }

    @Test
    fun ownProfileByHashShowsVoceWithoutTheAddButton() {
        val activity = userProfile("AB12C", "João Motorista")
        // Opening one's own hash shows Você instead of the name, and no add button.
        assertEquals("Você", text(activity, R.id.userProfileName))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.userProfileButtonAddInListContact).visibility)
    }
}
