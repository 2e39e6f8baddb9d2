package com.quanono.ftalk

import com.quanono.ftalk.model.ModelMessageChat

/**
 * Hands a pushed message to the open chat's listener, only when it belongs to that conversation.
 */
class ApplicationMessage {

    var idChatOpened: String? = null
    private var receiverListener: ((ModelMessageChat) -> Unit)? = null

    fun setOnReceiverListener(listener: (ModelMessageChat) -> Unit) {
        receiverListener = listener
    }

    fun receiveMessage(message: ModelMessageChat) {
        if (message.idConversa != null && message.idConversa == idChatOpened) {
            receiverListener?.invoke(message)
        }
    }
}
