/*
 * Tells the delegate whether TokenStorage holds a token, passing true with its access token, or
 * false with null.
 */
package com.quanono.ftalk.network.service

import android.content.Context
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.utils.currentTimestamp

class ServiceToken (val context: Context){

    fun init(delegate: (Boolean,String?) -> Unit) {
        val token = TokenStorage(context).getToken()
        if (token != null) {
            delegate(true,token.accessToken)
        } else {
            delegate(false,null)
        }
    }

    /**
     * True only while currentTimestamp is strictly less than the expiry; an equal value counts as
     * expired.
     */
    private fun isValidToken(expiresInTimestamp: Long): Boolean {
        return currentTimestamp < expiresInTimestamp
    }
}
