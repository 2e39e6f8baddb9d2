package com.quanono.ftalk.factory

import android.content.Context
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelActionIcon

/**
 * The work-day keyboard: the actions, by id (14, driving, is the one a trip starts with), and -1,
 * the end of the trip.
 */
object FactoryIconActionWorkDay {

    fun getListActionWorkDay(context: Context): List<ModelActionIcon> = listOf(
        ModelActionIcon(14, context.getString(R.string.acaoDirecao), R.drawable.ic_action_direcao),
        ModelActionIcon(15, context.getString(R.string.acaoRefeicao), R.drawable.ic_action_refeicao),
        ModelActionIcon(16, context.getString(R.string.acaoDescanso), R.drawable.ic_action_descanso),
        ModelActionIcon(17, context.getString(R.string.acaoEspera), R.drawable.ic_action_espera),
        ModelActionIcon(18, context.getString(R.string.acaoCargaDescarga), R.drawable.ic_action_carga),
        ModelActionIcon(-1, context.getString(R.string.acaoFimViagem), R.drawable.ic_action_fim_viagem)
    )
}
