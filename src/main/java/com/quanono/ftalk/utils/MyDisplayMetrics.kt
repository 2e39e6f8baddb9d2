package com.quanono.ftalk.utils

import android.content.Context

class MyDisplayMetrics(context: Context) {

    // The screen width in dp
    val dpWidth: Float = context.resources.displayMetrics.let { it.widthPixels / it.density }
}
