package com.quanono.ftalk.model

/**
 * tipo 1 is a photo (image), 3 a text (mensagem); data is the timestamp in milliseconds.
 */
class ModelMessageChat(
    val idUsuario: Int,
    val tipo: Int,
    val mensagem: String?,
    var image: String?,
    val data: Long?,
    val nomeUsuario: String?,
    var dataLabel: String?,
    val idConversa: String?
)
