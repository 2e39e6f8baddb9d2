package com.quanono.ftalk.service

import com.quanono.ftalk.applicationMessage
import com.quanono.ftalk.extension.formateTimestampForDate
import com.quanono.ftalk.model.ModelMessageChat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

/**
 * A pushed message comes as the JSON of a ModelMessageChat in the data key "mensagem".
 */
class FtalkMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.data["mensagem"]?.let {
            val message = Gson().fromJson(it, ModelMessageChat::class.java)
            // The day label groups the message under its day header.
            message.dataLabel = formateTimestampForDate(message.data)
            applicationMessage.receiveMessage(message)
        }
    }
}
