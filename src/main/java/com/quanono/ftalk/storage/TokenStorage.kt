/*
 * Keeps the token and the scopes as separate JSON entries; every getter reads storage again, so it
 * reflects the latest save.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelScope
import com.quanono.ftalk.model.ModelToken
import com.google.gson.reflect.TypeToken

class TokenStorage(context: Context) : BaseStorage(context) {

    val refreshToken: String?
        get() = getToken()?.refreshToken

    /**
     * True only while a stored token has a non-null accessToken.
     */
    fun isAuthenticatedUser(): Boolean = getAccessToken() != null

    fun saveToken(token: ModelToken) = save(KEY_TOKEN, token)

    fun getToken(): ModelToken? = read(KEY_TOKEN, ModelToken::class.java)

    fun getAccessToken(): String? = getToken()?.accessToken

    fun deleteToken() = delete(KEY_TOKEN)

    /**
     * Saving null stores "null", which reads back as null, so getScopes then returns an empty
     * list.
     */
    fun updateScope(scopes: List<ModelScope>?) = save(KEY_SCOPES, scopes)

    fun getScopes(): List<ModelScope> =
        read(KEY_SCOPES, object : TypeToken<List<ModelScope>>() {}.type) ?: listOf()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_SCOPES = "scopes"
    }
}
