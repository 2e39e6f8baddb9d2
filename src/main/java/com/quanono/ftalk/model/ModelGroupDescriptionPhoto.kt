/*
 * A group's optional description and image; either may be null.
 */
package com.quanono.ftalk.model

class ModelGroupDescriptionPhoto(
    val descricao: String?,
    val imagem: String?
)
