package com.quanono.ftalk.model

/**
 * An ANTT trip with the actions recorded on it, newest first.
 */
class ModelANTT(
    val id: Int,
    val idLog: Int,
    val vehicle: String?,
    val dataInicio: Long?,
    var acoes: MutableList<ModelActionANTT>?
)
