/*
 * Shows an image and a title in a DialogFragment. Its values come only from the arguments Bundle
 * that newInstance fills, and Android keeps that Bundle when it recreates the fragment. Picasso
 * loads the url into the ImageView, and a null url picks a local drawable by type. onStart widens
 * the dialog's window to full width.
 */
package com.quanono.ftalk.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.quanono.ftalk.R
import com.squareup.picasso.Picasso

/**
 * A photo in full with its title. Without a url it shows the default picture of a user (type 0)
 * or of a group (type 1).
 */
class DialogImageView : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_image_view, container, false)
        val image = view.findViewById<ImageView>(R.id.dialogImageViewImagem)
        val url = arguments?.getString(KEY_URL)

        view.findViewById<TextView>(R.id.dialogImageViewTitulo).text = arguments?.getString(KEY_TITLE)
        if (url != null) {
            Picasso.get().load(url).into(image)
        } else {
            // Only type 0 picks the contact picture. Any other type, and missing arguments (null
            // is not 0), pick the group picture.
            image.setImageResource(if (arguments?.getInt(KEY_TYPE) == 0) R.drawable.ic_contact_default_grey else R.drawable.ic_group_default_grey)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then. It spans the full width, and
        // its height wraps the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val KEY_TYPE = "type"

        fun newInstance(url: String?, title: String?, type: Int): DialogImageView = DialogImageView().apply {
            arguments = Bundle().apply {
                putString(KEY_URL, url)
                putString(KEY_TITLE, title)
                putInt(KEY_TYPE, type)
            }
        }
    }
}
