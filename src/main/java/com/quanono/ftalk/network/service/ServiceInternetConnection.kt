/*
 * Tells whether the device has a connected network right now; with no active network
 * activeNetworkInfo is null and the answer is false.
 */
package com.quanono.ftalk.network.service

import android.content.Context
import android.net.ConnectivityManager

class ServiceInternetConnection(private val context: Context) {

    fun isConnected(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
