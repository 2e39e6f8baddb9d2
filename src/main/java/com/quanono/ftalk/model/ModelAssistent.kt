/*
 * Assistant from the work-day list; equality compares both id and nome.
 */
package com.quanono.ftalk.model

data class ModelAssistent(
    val id: Int,
    val nome: String?
)
