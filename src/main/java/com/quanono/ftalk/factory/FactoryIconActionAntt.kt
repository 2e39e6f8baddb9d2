/*
 * Builds the ANTT action tiles, each label resolved from a string resource through the context
 * passed in.
 */
package com.quanono.ftalk.factory

import android.content.Context
import com.quanono.ftalk.R
import com.quanono.ftalk.model.ModelActionIcon

/**
 * The ANTT keyboard: the stops, by id, and -1, the end of the trip.
 */
object FactoryIconActionAntt {

    /**
     * A fresh list on each call, so labels follow the context's current locale; ids 1 to 6 come
     * first and the end-of-trip tile, -1, is placed last.
     */
    fun getListActionAntt(context: Context): List<ModelActionIcon> = listOf(
        ModelActionIcon(1, context.getString(R.string.acaoRefeicao), R.drawable.ic_action_refeicao),
        ModelActionIcon(2, context.getString(R.string.acaoDescanso), R.drawable.ic_action_descanso),
        ModelActionIcon(3, context.getString(R.string.acaoAbastecimento), R.drawable.ic_action_abastecimento),
        ModelActionIcon(4, context.getString(R.string.acaoCarga), R.drawable.ic_action_carga),
        ModelActionIcon(5, context.getString(R.string.acaoDescarga), R.drawable.ic_action_descarga),
        ModelActionIcon(6, context.getString(R.string.acaoFiscalizacao), R.drawable.ic_action_fiscalizacao),
        ModelActionIcon(-1, context.getString(R.string.acaoFimViagem), R.drawable.ic_action_fim_viagem)
    )
}
