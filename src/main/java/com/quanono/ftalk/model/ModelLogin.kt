/*
 * Username and password pair, held as plain non-null strings.
 */
package com.quanono.ftalk.model

class ModelLogin(
    val username: String,
    val password: String
)
