/*
 * Access and refresh tokens parsed from the Token/gerar answer.
 */
package com.quanono.ftalk.model

class ModelToken(
    val accessToken: String?,
    val refreshToken: String?
)
