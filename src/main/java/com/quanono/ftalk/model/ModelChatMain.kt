package com.quanono.ftalk.model

/**
 * A conversation: tipo 0 is one contact (idParticipante), 1 is a group.
 */
class ModelChatMain(
    val id: String?,
    val tipo: Int,
    val idParticipante: Int?,
    var nome: String?,
    var imagem: String?,
    val ultimaMensagem: String?,
    val dataUltimaMensagem: Long?,
    val naoLidas: Int?,
    val hashUser: String?,
    val numeroCelular: String?
)
