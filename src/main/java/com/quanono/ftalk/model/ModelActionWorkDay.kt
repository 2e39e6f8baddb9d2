package com.quanono.ftalk.model

/**
 * An action (idAcao) or, with fimViagem, the end of a work-day trip.
 */
class ModelActionWorkDay(
    val data: Long,
    val enviado: Boolean,
    val fimViagem: Boolean,
    val idAcao: Int?
)
