/*
 * Builds a one-shot dialog from dialog_camera_galery through setters that each return the same
 * instance, so calls chain and end with show(). show() wires the three options. Each option
 * dismisses the dialog before running its callback, and a callback left unset does nothing. The
 * remove row stays hidden unless setVisibleRemove was called before show().
 */
package com.quanono.ftalk.ui.dialog

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.quanono.ftalk.R

/**
 * Camera, gallery and (only after setVisibleRemove) remove. A choice closes the dialog and runs
 * its callback.
 */
class DialogCameraGalery(private val activity: Activity) {

    private var visibleRemove = false
    private var onClickCamera: () -> Unit = {}
    private var onClickGalery: () -> Unit = {}
    private var onClickRemove: () -> Unit = {}

    fun setVisibleRemove() = apply { visibleRemove = true }

    fun setOnClickCamera(callback: () -> Unit) = apply { onClickCamera = callback }

    fun setOnClickGalery(callback: () -> Unit) = apply { onClickGalery = callback }

    fun setOnClickRemove(callback: () -> Unit) = apply { onClickRemove = callback }

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_camera_galery, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()

        view.findViewById<View>(R.id.dialogCameraGaleryCamera).setOnClickListener {
            dialog.dismiss()
            onClickCamera()
        }
        view.findViewById<View>(R.id.dialogCameraGaleryGaleria).setOnClickListener {
            dialog.dismiss()
            onClickGalery()
        }
        view.findViewById<View>(R.id.dialogCameraGaleryRemover).apply {
            // GONE rather than INVISIBLE, so the hidden remove row takes no space.
            visibility = if (visibleRemove) View.VISIBLE else View.GONE
            setOnClickListener {
                dialog.dismiss()
                onClickRemove()
            }
        }

        dialog.show()
    }
}
