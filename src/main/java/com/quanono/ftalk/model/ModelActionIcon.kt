package com.quanono.ftalk.model

/**
 * A tile of an action keyboard: the action's id, its label and its icon.
 */
class ModelActionIcon(
    val id: Int,
    val label: String,
    val icon: Int
)
