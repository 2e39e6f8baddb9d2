/*
 * Keeps the contact list as one JSON entry and checks whether a stored contact's descricao equals
 * a given hash.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelContact
import com.google.gson.reflect.TypeToken

class ContactStorage(context: Context) : BaseStorage(context) {

    /**
     * Null, not empty, when no contacts were ever saved; verifyExistContact then answers false.
     */
    fun getContacts(): List<ModelContact>? =
        read(KEY_CONTACTS, object : TypeToken<List<ModelContact>>() {}.type)

    fun saveContacts(contacts: List<ModelContact>) = save(KEY_CONTACTS, contacts)

    /**
     * hash comes with its leading "#", as the contacts' descricao holds it.
     */
    fun verifyExistContact(hash: String): Boolean =
        getContacts()?.any { it.descricao == hash } ?: false

    companion object {
        private const val KEY_CONTACTS = "contacts"
    }
}
