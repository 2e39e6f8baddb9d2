package com.quanono.ftalk.model

/**
 * descricao is the line under the name: the contact's "#hash".
 */
data class ModelContact(
    val id: Int,
    val descricao: String,
    val nome: String,
    val foto: String?,
    val hash: String?,
    val numeroCelular: String?
)
