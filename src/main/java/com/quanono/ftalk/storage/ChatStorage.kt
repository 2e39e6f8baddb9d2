/*
 * Keeps each conversation's messages under its own key, "messages_" followed by the conversation
 * id, e.g. "messages_42" for id "42".
 */
package com.quanono.ftalk.storage

import android.content.Context
import com.quanono.ftalk.model.ModelMessageChat
import com.google.gson.reflect.TypeToken

class ChatStorage(context: Context) : BaseStorage(context) {

    fun getMessages(idConversa: String): List<ModelMessageChat>? =
        read(KEY_MESSAGES + idConversa, object : TypeToken<List<ModelMessageChat>>() {}.type)

    fun saveMessages(messages: List<ModelMessageChat>, idConversa: String) =
        save(KEY_MESSAGES + idConversa, messages)

    /**
     * Reads, appends at the end and rewrites the whole list, so the new message is last; a
     * conversation never saved starts from an empty list.
     */
    fun addMessage(message: ModelMessageChat, idConversa: String) =
        saveMessages((getMessages(idConversa) ?: listOf()) + message, idConversa)

    companion object {
        private const val KEY_MESSAGES = "messages_"
    }
}
