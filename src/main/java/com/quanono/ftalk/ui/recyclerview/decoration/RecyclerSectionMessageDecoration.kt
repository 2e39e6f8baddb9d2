/*
 * Leaves headerHeight of empty space above every row the callback calls a section, then paints one
 * reused TextView header into that space after the rows are drawn. getItemOffsets makes the room.
 * onDrawOver asks the callback about each visible row, and drawHeader measures, lays out and
 * paints the header at the computed offset.
 */
package com.quanono.ftalk.ui.recyclerview.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanono.ftalk.R

/**
 * Draws a day header above each section row and makes room for it. With sticky, the header of the
 * first visible row stays at the top.
 */
class RecyclerSectionMessageDecoration(
    private val headerHeight: Int,
    private val sticky: Boolean,
    private val callback: SectionCallback
) : RecyclerView.ItemDecoration() {

    /**
     * Inflated on the first draw, when a parent is available. Every header is this one view with
     * new text.
     */
    private var header: TextView? = null

    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): String?
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && callback.isSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val header = header ?: (LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message_section, parent, false) as TextView).also { header = it }

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            // With sticky, the first visible child gets a header too, labelled with its own
            // section text, even when it starts no section.
            if (callback.isSection(position) || (sticky && i == 0)) {
                val top = child.top - headerHeight
                // Sticky clamps the top at 0: a child at top 20 with headerHeight 48 gives -28,
                // which is drawn at 0 so the header stays pinned.
                drawHeader(c, parent, header, callback.getSectionHeader(position), if (sticky) maxOf(0, top) else top)
            }
        }
    }

    private fun drawHeader(c: Canvas, parent: RecyclerView, header: TextView, text: String?, top: Int) {
        header.text = text
        // The header is not attached to the list, so it is measured and laid out by hand. The
        // exact specs force the list's width and headerHeight.
        header.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY)
        )
        header.layout(0, 0, parent.width, headerHeight)

        // save and restore keep the translation from moving later drawing on the shared canvas.
        c.save()
        c.translate(0f, top.toFloat())
        header.draw(c)
        c.restore()
    }
}
