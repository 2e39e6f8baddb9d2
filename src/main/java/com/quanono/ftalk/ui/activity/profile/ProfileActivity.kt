/*
 * Shows the signed-in user's stored profile and lets them rename themselves, replace or remove
 * their photo, share their hash as text, and log out. Each change is queued as a network request
 * on applicationQueueRequest. The one response listener set in onCreate dispatches on RequestType:
 * a success updates UserStorage and then redraws from it through setupUserData, while a failure
 * shows the server message and redraws the stored values. A photo change goes through a permission
 * request, a camera/gallery/remove dialog and onActivityResult, which turns the chosen image into
 * Base64 for upload. nameUser, urlProfileImage and hashUser mirror the stored user so that dialogs
 * and the share text can read them.
 */
package com.quanono.ftalk.ui.activity.profile

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.network.request.RequestDeleteImageUser
import com.quanono.ftalk.network.request.RequestGetLogoutUnlinkUser
import com.quanono.ftalk.network.request.RequestPostUploadImageUserProfile
import com.quanono.ftalk.network.request.RequestPutNameUser
import com.quanono.ftalk.permission.PermissionService
import com.quanono.ftalk.storage.RequestPendingStorage
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import com.quanono.ftalk.ui.dialog.DialogCameraGalery
import com.quanono.ftalk.ui.dialog.DialogCustom
import com.quanono.ftalk.ui.dialog.DialogImageView
import com.quanono.ftalk.utils.Base64Utils
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {
    // Set only by openCamera or by restoring saved state, and read only by the KEY_START_CAMERA
    // branch of onActivityResult.
    private var imageUri: Uri? = null
    // Request codes that let onRequestPermissionsResult and onActivityResult tell the camera
    // permission, camera capture and gallery pick flows apart, so the three values must stay
    // distinct.
    private val KEY_PERMISSION_CAMERA = 1234
    private val KEY_START_CAMERA = 2345
    private val KEY_START_GALLERY = 2453

    // Stays empty until setupUserData finds a stored user; the rename dialog, the share text and
    // the image viewer all read it.
    var nameUser: String = ""
    var urlProfileImage: String? = null
    var hashUser: String? = null

    // Consulted only before logout, to see whether requests are still waiting to be sent.
    private val requestPadingStorage = RequestPendingStorage(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target outlives a recreation while the camera app is in front.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        setContentView(R.layout.activity_profile)

        setupQueueRequest()
        setupLabelVersionApp()
        setupLogoutAccount()
        setupUserData()
        setupChangePhoto()
        setupChangeName()
        setupToolbar()
        setupClickImage()
    }

    private fun setupToolbar() {
        setSupportActionBar(profileToolbar)
        setTitle(R.string.perfilUsuario)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setupChangeName() {
        profileViewChangeName.setOnClickListener {
            DialogCustom(this)
                .setLabelPositiveButton(getString(R.string.alterar))
                .setLabelNegativeButton(getString(R.string.cancelar))
                .setHintInput(getString(R.string.seuNome))
                .setTextInput(nameUser)
                .setCallback { textTyped ->
                    // envia a requisicao de mudanca de nome
                    applicationQueueRequest?.addRequestQueue(RequestPutNameUser(textTyped))
                    // The USER_ALTER_NAME success handler stores nameUser, so nameUser must
                    // already hold the typed text when that response arrives. A refusal reloads
                    // the stored name.
                    nameUser = textTyped
                }
                .setTitle(getString(R.string.seuNome))
                .show()

        }
    }

    // Does nothing while hashUser is null, that is when no stored user was found. In the template,
    // $1 becomes the app name, $2 the user's name and $3 the hash, and each "*" becomes a line
    // break. For example, "Find me on $1*$2 #$3" becomes "Find me on <app>", a newline, then
    // "<name> #<hash>".
    private fun onClickMenu() {
        hashUser?.let {
            val mensagemPadrao = getString(R.string.mensagemCompartilharPerfil)
            val appName = getString(R.string.app_name)
            val mensagemFormatada = mensagemPadrao
                .replace("$1", appName)
                .replace("$2", nameUser)
                .replace("$3", it)
                .replace("*", "\n")
            val sharedIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, mensagemFormatada)
                type = "text/plain"
            }
            // A null chooser title still shows the system share sheet, so the user picks the
            // target app each time.
            startActivity(Intent.createChooser(sharedIntent, null))
        }
    }

    private fun setupClickImage() {
        profileCardImgUser.setOnClickListener {
            // urlProfileImage may be null here when the user has no photo.
            DialogImageView.newInstance(urlProfileImage, nameUser, 0)
                .show(supportFragmentManager, "")
        }
    }

    private fun setupChangePhoto() {
        profileFABChangeImg.setOnClickListener {
            val permissions = arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // The same KEY_PERMISSION_CAMERA code is matched in onRequestPermissionsResult, which
            // opens the photo dialog.
            PermissionService(this, KEY_PERMISSION_CAMERA)
                .verifyPermissions(permissions)
        }
    }

    // Rereads the user from UserStorage on every call, so it also serves as a refresh after each
    // saved change. With no stored user nothing is touched. A null foto_usuario leaves the
    // previous image and urlProfileImage in place. runOnUiThread runs the block at once when
    // already on the main thread and otherwise posts it there.
    private fun setupUserData() {
        val user = UserStorage(this).getUser()
        user?.let {
            runOnUiThread {
                this.nameUser = it.nome
                this.hashUser = it.hash
                profileHash.text = "#${it.hash}"
                profileEdtName.text = it.nome
                it.foto_usuario?.let {
                    setImageFromUrl(it)
                    urlProfileImage = it
                }
            }
        }
    }

    // Picasso loads the image in the background and sets it on profileImgUser once it arrives.
    fun setImageFromUrl(urlFoto: String) {
        Picasso.get()
            .load(urlFoto)
            .into(profileImgUser)
    }

    private fun setupLogoutAccount() {
        profileButtonLogoutAccount.setOnClickListener {
            verifyDataToLogoutApp()
        }
    }

    // Logout is queued only when the in-memory queue is empty and no request is stored as pending.
    // For example, with sizeList 0 but one stored pending request, the warning dialog is shown
    // instead and nothing is sent.
    private fun verifyDataToLogoutApp() {
        val sizeList = applicationQueueRequest!!.sizeList

        if (sizeList <= 0 && !requestPadingStorage.hasRequestPending()) {
            applicationQueueRequest?.showLoading(this)
            // A successful reply arrives as USER_UNLINK, which leads to logoffApp.
            applicationQueueRequest?.addRequestQueue(RequestGetLogoutUnlinkUser())
        } else {

            DialogCustom(this)
                .setTitle(getString(R.string.aviso))
                .setMessage(getString(R.string.mensagemAlertaLogoutConta))
                .setInvisibleEdit()
                .setActivePositiveButton()
                .setLabelPositiveButton(getString(R.string.entendi))
                .show()

            Log.e("PRADO", "pendentes " + applicationQueueRequest?.sizeList + " acoes pendentes " + requestPadingStorage.quantityRequestPending())
        }
    }

    // The response comes back as USER_UPLOAD_IMAGE_PROFILE and carries the new image URL.
    private fun saveImageProfile(base64Image: String) {
        applicationQueueRequest?.showLoading(this)
        applicationQueueRequest?.addRequestQueue(RequestPostUploadImageUserProfile(base64Image))
    }

    private fun removeImageProfile() {
        // The delete request is queued only from the positive button's callback; cancelling sends
        // nothing.
        DialogCustom(this)
            .setTitle(getString(R.string.tituloExcluirImagemPerfil))
            .setMessage(getString(R.string.mensagemExcluirImagemPerfil))
            .setInvisibleEdit()
            .setActivePositiveButton()
            .setLabelPositiveButton(getString(R.string.remover))
            .setLabelNegativeButton(getString(R.string.cancelar))
            .setCallback {
                applicationQueueRequest?.showLoading(this)
                applicationQueueRequest?.addRequestQueue(RequestDeleteImageUser())
            }
            .show()

    }

    private fun setupLabelVersionApp() {
        profileVersionNumber.text = "${getString(R.string.versao)}: 2.2.3"
    }


    private fun setupQueueRequest() {
        // Handles replies to every request this screen queues: rename, photo upload, photo delete
        // and unlink.
        applicationQueueRequest?.setOnResponseListener { modelResponseRequest, requestType ->
            if (modelResponseRequest.status) {
                when (requestType) {

                    RequestType.USER_UNLINK -> logoffApp()
                    RequestType.USER_UPLOAD_IMAGE_PROFILE -> {
                        // The request class converts the raw response data into the stored image
                        // URL.
                        val urlImage = RequestPostUploadImageUserProfile.responseRequest(modelResponseRequest.data) as String
                        saveUrlImageAndRefreshImageView(urlImage)
                    }
                    RequestType.USER_DELETE_IMAGE_PROFILE -> saveUrlImageAndRefreshImageView(null)
                    RequestType.USER_ALTER_NAME -> alterNameDisplayedAndSave()

                }

            } else {
                DialogCustom(this)
                    .setMessage(modelResponseRequest.msg!!)
                    .setTitle(getString(R.string.falhaSolicitacao))
                    .setLabelPositiveButton(getString(R.string.entendi))
                    .show()
                // Redrawing from storage also resets nameUser and hashUser to the stored values.
                setupUserData()
                Log.e("NEVES", "Result Erro: ${modelResponseRequest.msg}")
            }
        }
    }

    // Persists the name the rename dialog placed in nameUser, then redraws from storage so the
    // label shows what was saved.
    private fun alterNameDisplayedAndSave() {
        // salva o nome localmente tambem
        UserStorage(this).updateName(nameUser)
        setupUserData()

    }

    override fun onPause() {
        super.onPause()
        // Runs whenever the screen leaves the foreground, which includes opening the camera, the
        // gallery or the share sheet.
        applicationQueueRequest?.cancelRequests()
    }

    // An empty MediaStore entry is inserted first and passed as EXTRA_OUTPUT, so the camera writes
    // the full-size picture there. The result intent then carries no image, which is why
    // onActivityResult reads imageUri and not data.
    private fun openCamera() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        // imageUri is the current activity attribute, define and save it for later usage
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    private fun openGallery() {
        // The picked image's content URI comes back in data.data on KEY_START_GALLERY.
        val pickImage = Intent(Intent.ACTION_PICK)
        pickImage.type = "image/*"
        startActivityForResult(pickImage, KEY_START_GALLERY)
    }

    // The token is deleted before SplashActivity starts. finishAffinity closes every activity of
    // this task, so Back cannot return to a signed-in screen.
    private fun logoffApp() {
        TokenStorage(this).deleteToken()
        startActivity(Intent(this, SplashActivity::class.java))
        finishAffinity()
    }

    // Storage is written before the redraw, because setupUserData reads from it. urlProfileImage
    // is set here directly because setupUserData leaves it alone when the photo is null. For the
    // same reason a null URL needs the placeholder drawable set explicitly, or the old photo would
    // stay visible.
    private fun saveUrlImageAndRefreshImageView(url: String?) {
        UserStorage(this).updateImage(url)
        urlProfileImage = url
        setupUserData()
        if (url == null) runOnUiThread { profileImgUser.setImageResource(R.drawable.ic_person_grey) }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the restore in onCreate.
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.meuUserProfileShareProfile -> onClickMenu()
        }
        // Returning true consumes every item, including ones not handled above.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The inflated menu holds the share item handled in onOptionsItemSelected.
        menu?.let { menuInflater.inflate(R.menu.menu_user_profile, it) }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == KEY_PERMISSION_CAMERA) {
            // Only the first entry of grantResults, CAMERA in the array built in setupChangePhoto,
            // decides whether the dialog opens. The remove option is always offered.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogCameraGalery(this)
                    .setVisibleRemove()
                    .setOnClickCamera { openCamera() }
                    .setOnClickGalery { openGallery() }
                    .setOnClickRemove { removeImageProfile() }
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A camera result is uploaded from imageUri. A gallery result also needs a non-null
        // intent, because the picked URI comes from data.data. Other request codes and failed
        // gallery picks are ignored.
        if (requestCode == KEY_START_CAMERA && resultCode == Activity.RESULT_OK) {
            saveImageProfile(Base64Utils.getBase64FromUri(this, imageUri!!))
        } else if (requestCode == KEY_START_CAMERA) {
            // A cancelled or failed capture leaves the entry empty, so it leaves the gallery.
            imageUri?.let { contentResolver.delete(it, null, null) }
        } else if (requestCode == KEY_START_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            saveImageProfile(Base64Utils.getBase64FromUri(this, data.data!!))
        }

    }
}
