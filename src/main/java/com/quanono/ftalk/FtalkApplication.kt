/*
 * Creates the shared request queue and message dispatcher once, at process start, before any
 * screen can reach either global.
 */
package com.quanono.ftalk

import android.app.Application
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.network.QueueRequest

lateinit var applicationMessage: ApplicationMessage

class FtalkApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        applicationQueueRequest = QueueRequest(this)
        applicationMessage = ApplicationMessage()
    }
}
