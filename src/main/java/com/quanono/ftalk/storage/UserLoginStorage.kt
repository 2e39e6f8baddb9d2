/*
 * Stores the login as JSON under "userLogin", replacing any earlier one.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelLogin

class UserLoginStorage(context: Context) : BaseStorage(context) {

    fun saveUserLogin(login: ModelLogin) = save("userLogin", login)
}
