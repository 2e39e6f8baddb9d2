/*
 * Gathers a group name, an optional photo and a participant list, then posts a group-creation
 * request through the application's request queue and opens the chat when it succeeds.
 * Participants arrive as a Gson-serialized list in the "params" extra and fill listParticipants,
 * which feeds both the grid and the ids that are sent. Tapping the image card asks for camera and
 * storage permissions, and a grant opens a dialog for camera, gallery or removal. The chosen photo
 * is kept as Base64 in imageGroup, which drives both the preview and the request. The response
 * listener is registered first in onCreate, and queued requests are cancelled on every pause.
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
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType
import com.quanono.ftalk.constant.RequestType
import com.quanono.ftalk.extension.getApplicationQueueRequest
import com.quanono.ftalk.model.ModelContact
import com.quanono.ftalk.network.request.RequestPostStartGroup
import com.quanono.ftalk.permission.PermissionService
import com.quanono.ftalk.ui.activity.chat.ChatActivity
import com.quanono.ftalk.ui.alert.AlertManager
import com.quanono.ftalk.ui.dialog.DialogCameraGalery
import com.quanono.ftalk.ui.dialog.DialogCustom
import com.quanono.ftalk.ui.recyclerview.adapter.ListContactParticipantsGroupAdapter
import com.quanono.ftalk.ui.recyclerview.decoration.RecyclerGridSpacingItemDecoration
import com.quanono.ftalk.utils.Base64Utils
import com.quanono.ftalk.utils.MyDisplayMetrics
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class FinishDetailGroupActivity : AppCompatActivity() {

    /**
     * The permission code is passed to PermissionService and checked again in
     * onRequestPermissionsResult; the other two codes route camera and gallery results in
     * onActivityResult.
     */
    private val KEY_PERMISSION_CAMERA = 1234
    private val KEY_START_CAMERA = 2345
    private val KEY_START_GALLERY = 2453

    /**
     * MediaStore entry the camera writes into: created in openCamera, read or deleted in
     * onActivityResult, and kept across recreation through onSaveInstanceState.
     */
    private var imageUri: Uri? = null
    /**
     * Base64 of the chosen photo; null means no photo, and it is sent as-is in the create request.
     */
    private var imageGroup: String? = null
    private val listParticipants = mutableListOf<ModelContact>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target outlives a recreation while the camera app is in front.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        setContentView(R.layout.activity_finish_detail_group)

        setupQueueRequest()
        setupToolbar()
        setupParamsIntent()
        setupImageClick()
        setupFABFinisher()
    }

    private fun setupParamsIntent(){

        intent?.let {
            // Without this extra the list stays empty and the grid is never set up, so
            // haveBasicInformation keeps failing and the finish button only shows the error alert.
            it.getStringExtra("params")?.let{
                val type = object: TypeToken<List<ModelContact>>(){}.type
                val params = Gson().fromJson<List<ModelContact>>(it, type)
                // Filled before the adapter is built, because the adapter is handed this same list
                // instance.
                listParticipants.addAll(params)
                setupRecyclerViewContactSelected()
                setQuantityparticipants(params.size)
            }
        }
    }

    private fun setupFABFinisher(){

        findViewById<FloatingActionButton>(R.id.finishDetailGroupFABFinishGroup).setOnClickListener {

            if(haveBasicInformation()){

                val nameGroup = findViewById<EditText>(R.id.finishDetailGroupEditNameGroup).text.toString()
                // Only contact ids go to the server; an illustrative pair of contacts with ids 3
                // and 8 is sent as [3, 8].
                val listIdContact =  arrayListOf<Int>()
                listParticipants.forEach {
                    listIdContact.add(it.id)
                }

                // The loader is shown before enqueuing; the reply comes back through the listener
                // set in setupQueueRequest.
                getApplicationQueueRequest()?.showLoading(this)
                getApplicationQueueRequest()?.addRequestQueue(RequestPostStartGroup(listIdContact.toList(), nameGroup, imageGroup))
            }else{
                AlertManager(this).showAlert(AlertType.ERROR, this.getString(R.string.informacoesObrigatoria), this.getString(R.string.mensagemInformacaoObrigatoriaNovoGrupo))
            }
        }
    }

    private fun haveBasicInformation():Boolean{
        // Both a non-empty name and at least one participant are required; the photo is optional.
        return findViewById<EditText>(R.id.finishDetailGroupEditNameGroup).text.toString().isNotEmpty() && listParticipants.size > 0
    }

    private fun setupImageClick(){

        findViewById<CardView>(R.id.finishDetailGroupLayoutImage).setOnClickListener {
            // All three permissions are requested together, but onRequestPermissionsResult only
            // checks the first result, which belongs to CAMERA.
            val permission  = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            PermissionService(this, KEY_PERMISSION_CAMERA).verifyPermissions(permission)
        }
    }

    private fun setQuantityparticipants(quantity: Int){
        findViewById<TextView>(R.id.finishDetailGroupQuantityParticipants).text = quantity.toString()
    }

    private fun getNumberColumn(): Int{
        // One column per 70 dp of screen width, truncated; for example, 360 dp gives 5.14, so 5
        // columns.
        return (MyDisplayMetrics(this).dpWidth / 70).toInt()
    }

    private fun setupRecyclerViewContactSelected(){

        val adapter = ListContactParticipantsGroupAdapter(this, listParticipants)
        // The same column count is given to the layout manager and the spacing decoration, so the
        // spacing matches the grid.
        val space = this.resources.getDimension(R.dimen.marginAnttAction)
        val column = getNumberColumn()

        adapter.setOnClickListener {
        }

        findViewById<RecyclerView>(R.id.finishDetailGroupListParticipants).let {
            it.adapter = adapter
            it.layoutManager = GridLayoutManager(this, column)
            it.addItemDecoration(RecyclerGridSpacingItemDecoration(column, space.toInt(), true))
        }

    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById(R.id.finishDetailGroupToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = this.getString(R.string.novoGrupo)
        supportActionBar?.subtitle = this.getString(R.string.fotoNomeGrupo)
    }

    private fun openCamera(){

        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "Imagem para Perfil")
        values.put(MediaStore.Images.Media.DESCRIPTION, "De sua Camera")
        // An empty gallery entry is created before capture so the camera can write the full-size
        // image to it through EXTRA_OUTPUT.
        imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, KEY_START_CAMERA)
    }

    private fun openGallery(){
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, KEY_START_GALLERY)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Always returns false, even after handling the home button.
        if(item.itemId == android.R.id.home) finish()
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == KEY_START_CAMERA && resultCode == Activity.RESULT_OK) {

            // With EXTRA_OUTPUT set, the photo is read from imageUri rather than from data; the !!
            // relies on imageUri being set in openCamera or restored in onCreate.
            this.imageGroup = Base64Utils.getBase64FromUri(this, imageUri!!)
            this.setBitmapInImageView()
        }else if(requestCode == KEY_START_CAMERA){
            // A cancelled or failed capture leaves the entry empty, so it leaves the gallery.
            imageUri?.let { contentResolver.delete(it, null, null) }
        }else if(requestCode == KEY_START_GALLERY){
            if(resultCode == Activity.RESULT_OK){
                data?.let {

                    // A gallery pick returns the selected image's uri in the result intent's data.
                    this.imageGroup = Base64Utils.getBase64FromUri(this, it.data!!)
                    this.setBitmapInImageView()
                }
            }
        }
    }

    /**
     * Pairs with the restore in onCreate so a recreated activity still knows where the camera
     * wrote the photo.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    private fun setBitmapInImageView(){
        imageGroup?.let {
            // The preview is decoded back from the Base64 string, so it shows exactly what will be
            // uploaded.
            findViewById<ImageView>(R.id.finishDetailGroupImageSelected).setImageBitmap(Base64Utils.getBitmapFromBase64(it))
        }
    }

    private fun removePhoto(){
        // Resets the preview to the camera icon; with imageGroup cleared, the request carries no
        // image.
        findViewById<ImageView>(R.id.finishDetailGroupImageSelected).setImageResource(R.drawable.ic_camera)
        imageUri = null
        imageGroup = null
    }

    /******************************************************************************
     *******                      RESPONSE                                                  *********
     ******************************************************************************/

    private fun onResponseRequestCreateGroup(json: String?){

        json?.let {
            // The server's reply is passed unchanged as the "params" JSON for ChatActivity.
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("params", json)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode == KEY_PERMISSION_CAMERA){

            // An interrupted permission request delivers no results
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Builds the photo dialog after each grant, with camera, gallery and remove
                // actions.
                DialogCameraGalery(this).setVisibleRemove().setOnClickCamera {
                   openCamera()
                }.setOnClickGalery {
                   openGallery()
                }.setOnClickRemove {
                    removePhoto()
                }.show()
            }
        }
    }

    private fun setupQueueRequest(){

        // This one listener handles every request on the application queue; successes are routed
        // by tag, and failures of any tag share the same dialog.
        getApplicationQueueRequest()?.setOnResponseListener { response, tag ->

            if(response.status){

                when(tag){
                    RequestType.CHAT_START_GROUP -> {
                        onResponseRequestCreateGroup(response.data.toString())
                    }
                }

            }else{
                DialogCustom(this)
                    .setMessage(response.msg!!)
                    .setTitle(this.getString(R.string.falhaSolicitacao))
                    .setLabelPositiveButton(this.getString(R.string.entendi))
                    .show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The activity pauses whenever the camera or gallery is opened on top, so queued requests
        // are cancelled then too, not only when the user leaves.
        getApplicationQueueRequest()?.cancelRequests()
    }
}
