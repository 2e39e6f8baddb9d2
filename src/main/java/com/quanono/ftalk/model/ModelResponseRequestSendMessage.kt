/*
 * Fields of a send-message answer: timestampGerado as text, and image.
 */
package com.quanono.ftalk.model

class ModelResponseRequestSendMessage(
    val timestampGerado: String?,
    val image: String?
)
