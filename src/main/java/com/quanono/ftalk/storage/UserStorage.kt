/*
 * Keeps one ModelUser as a JSON entry; the update methods read it, change one field and save it
 * back, and do nothing when no user is stored.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelUser

class UserStorage(context: Context) : BaseStorage(context) {

    /**
     * Without the JvmName the getter of user would compile as getUser and clash with the function
     * below.
     */
    @get:JvmName("userProperty")
    val user: ModelUser?
        get() = getUser()

    fun getUser(): ModelUser? = read(KEY_USER, ModelUser::class.java)

    fun saveUser(user: ModelUser) = save(KEY_USER, user)

    fun updateName(name: String) {
        getUser()?.let {
            it.nome = name
            saveUser(it)
        }
    }

    fun updateImage(url: String?) {
        getUser()?.let {
            it.foto_usuario = url
            saveUser(it)
        }
    }

    companion object {
        private const val KEY_USER = "user"
    }
}
