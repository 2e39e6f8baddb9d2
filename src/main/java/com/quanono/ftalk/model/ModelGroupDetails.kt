/*
 * Group creator, mutable participant list, optional description and the meuGrupo flag.
 */
package com.quanono.ftalk.model

class ModelGroupDetails(
    val criadoPorId: Int,
    val criadoPorNome: String,
    val participantes: MutableList<ModelContact>,
    val descricaoGrupo: String?,
    val meuGrupo: Boolean
)
