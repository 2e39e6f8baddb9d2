package com.quanono.ftalk.extension

import com.quanono.ftalk.applicationMessage
import com.quanono.ftalk.model.ModelAssistent
import com.quanono.ftalk.network.QueueRequest

var applicationQueueRequest: QueueRequest? = null

/**
 * The assistants chosen for the work-day trip being created.
 */
var assistentesJornada: MutableList<ModelAssistent> = ArrayList()

fun setChatOpned(idConversation: String?) {
    applicationMessage.idChatOpened = idConversation
}
