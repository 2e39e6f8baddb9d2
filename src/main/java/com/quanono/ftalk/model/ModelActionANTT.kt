package com.quanono.ftalk.model

/**
 * A stop (idAcao) or, with fimViagem, the end of an ANTT trip; enviado is false until the server
 * has it.
 */
class ModelActionANTT(
    val idLog: Int,
    val data: Long,
    val enviado: Boolean,
    val fimViagem: Boolean,
    val idAcao: Int?
)
