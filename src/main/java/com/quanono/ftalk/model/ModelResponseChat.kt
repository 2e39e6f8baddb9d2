/*
 * A conversation id with its mutable list of chat messages.
 */
package com.quanono.ftalk.model

class ModelResponseChat(
    val id: String?,
    val mensagens: MutableList<ModelMessageChat>
)
