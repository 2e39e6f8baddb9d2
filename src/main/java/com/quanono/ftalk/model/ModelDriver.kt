/*
 * A driver's id and optional name, as the server sends them.
 */
package com.quanono.ftalk.model

class ModelDriver(
    val id: Int,
    val nome: String?
)
