/*
 * View helpers: a text-change callback, a full-screen layout flag and skeleton loading colours
 * taken from resources.
 */
package com.quanono.ftalk.extension

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.faltenreich.skeletonlayout.Skeleton
import com.quanono.ftalk.R

fun EditText.onChangeText(block: (String?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Only afterTextChanged reports, so block gets the whole new text once per edit, or null
        // when the editable itself is null.
        override fun afterTextChanged(s: Editable?) = block(s?.toString())
    })
}

fun setFullScreenLayout(activity: Activity) {
    // Lets the content lay out behind the status bar while the stable flag keeps insets from
    // shifting as bars show or hide.
    activity.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
}

fun Skeleton.setup(context: Context) {
    maskColor = ContextCompat.getColor(context, R.color.skeletonMask)
    shimmerColor = ContextCompat.getColor(context, R.color.skeletonShimmer)
}
