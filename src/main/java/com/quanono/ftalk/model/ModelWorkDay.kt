package com.quanono.ftalk.model

/**
 * A work-day trip with the actions recorded on it, newest first.
 */
class ModelWorkDay(
    val id: Int,
    val placa: String?,
    val dataInicio: Long?,
    val motoristaSelecionadoId: Int?,
    var acoes: MutableList<ModelActionWorkDay>?
)
