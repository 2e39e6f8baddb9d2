/*
 * Scope id and description, readable only through getId and getDescription.
 */
package com.quanono.ftalk.model

class ModelScope(
    private val id: Int,
    private val descricao: String?
) {
    fun getId(): Int = id

    fun getDescription(): String? = descricao
}
