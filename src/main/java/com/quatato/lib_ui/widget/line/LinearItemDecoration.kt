/*
 * Offsets every list item except the one at adapter position 0 by fixed pixel amounts on its left
 * and top, so spacing falls only between items.
 */
package com.quatato.lib_ui.widget.line

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing in pixels between the items of a linear list: [horizontalSpacing] left of and
 * [verticalSpacing] above every item but the first; null leaves that side without spacing.
 */
class LinearItemDecoration(
    private val horizontalSpacing: Int?,
    private val verticalSpacing: Int?
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            // Example: with 10 and null, items 1 and later get Rect(10, 0, 0, 0).
            outRect.set(horizontalSpacing ?: 0, verticalSpacing ?: 0, 0, 0)
        }
    }
}
