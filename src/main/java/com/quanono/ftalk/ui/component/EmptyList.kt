package com.quanono.ftalk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.quanono.ftalk.R

/**
 * Shown in place of a list that has no items.
 */
class EmptyList(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setText(R.string.nenhumItemEncontrado)
    }
}
