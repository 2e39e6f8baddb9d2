/*
 * One request outcome; msg defaults to title unless a caller passes another value.
 */
package com.quanono.ftalk.model

import org.json.JSONObject

class ModelResponseRequest(
    val status: Boolean,
    val code: Int?,
    val title: String?,
    val tag: String?,
    val data: JSONObject?,
    val msg: String? = title
)
