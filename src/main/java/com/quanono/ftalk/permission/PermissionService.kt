package com.quanono.ftalk.permission

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * Asks for the permissions; the answer always reaches the activity's onRequestPermissionsResult
 * with the request code, also when they were all granted before.
 */
class PermissionService(private val activity: Activity, private val requestCode: Int) {

    fun verifyPermissions(permissions: Array<String>) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
