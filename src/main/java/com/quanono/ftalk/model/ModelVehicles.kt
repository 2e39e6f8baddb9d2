/*
 * Vehicle id, description and placa; implements java.io.Serializable.
 */
package com.quanono.ftalk.model

import java.io.Serializable

class ModelVehicles(
    val id: Int,
    val descricao: String?,
    val placa: String?
) : Serializable
