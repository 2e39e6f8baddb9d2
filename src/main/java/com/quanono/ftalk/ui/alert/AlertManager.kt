package com.quanono.ftalk.ui.alert

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.quanono.ftalk.R
import com.quanono.ftalk.constant.AlertType

class AlertManager(private val activity: Activity) {

    /**
     * Called from response listeners too, so the dialog is shown on the UI thread.
     */
    fun showAlert(type: AlertType, title: String? = null, message: String?) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.entendi, null)
                .show()
        }
    }
}
