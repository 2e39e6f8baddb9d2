package com.quanono.ftalk.utils

/**
 * Now, in milliseconds.
 */
val currentTimestamp: Long
    get() = System.currentTimeMillis()
