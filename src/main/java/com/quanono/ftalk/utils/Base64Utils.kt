/*
 * Reads a content URI fully into a single-line Base64 string, and decodes Base64 text back into a
 * Bitmap, which is null if the bytes are not an image.
 */
package com.quanono.ftalk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

object Base64Utils {

    fun getBase64FromUri(context: Context, uri: Uri): String {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun getBitmapFromBase64(base64: String): Bitmap? {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
