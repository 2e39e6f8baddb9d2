/*
 * Keeps the conversation list as one JSON entry and looks up a stored conversation of tipo 0 with
 * a given participant.
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelChatMain
import com.google.gson.reflect.TypeToken

class ChatMainStorage(context: Context) : BaseStorage(context) {

    fun saveConversations(conversations: List<ModelChatMain>) = save(KEY_CONVERSATIONS, conversations)

    /**
     * Empty list when nothing was ever saved.
     */
    fun getConversations(): List<ModelChatMain> =
        read(KEY_CONVERSATIONS, object : TypeToken<List<ModelChatMain>>() {}.type) ?: listOf()

    /**
     * Returns the first match or null, not a Boolean, e.g. null for an empty store.
     */
    fun hasConversationWith(contactId: Int): ModelChatMain? =
        getConversations().firstOrNull { it.tipo == 0 && it.idParticipante == contactId }

    companion object {
        private const val KEY_CONVERSATIONS = "conversations"
    }
}
