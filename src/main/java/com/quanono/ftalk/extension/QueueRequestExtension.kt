/*
 * Reads the shared queue, which stays null until FtalkApplication.onCreate assigns it.
 */
package com.quanono.ftalk.extension

import com.quanono.ftalk.network.QueueRequest

fun getApplicationQueueRequest(): QueueRequest? = applicationQueueRequest
