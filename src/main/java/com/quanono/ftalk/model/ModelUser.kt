/*
 * User profile from Usuario/info; nome and foto_usuario may be reassigned after parsing.
 */
package com.quanono.ftalk.model

class ModelUser(
    val id: Long,
    var nome: String,
    val hash: String?,
    var foto_usuario: String?,
    val scope_name: List<ModelScope>?
)
