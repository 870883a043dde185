/*
 * Builds factories for RecyclerView spacing decorations. Each method returns a Function that
 * ignores the RecyclerView it is given. The dp spacing is converted to pixels only when that
 * Function is applied. horizontal passes the gap in the first LinearItemDecoration slot and
 * vertical in the second, with null in the other slot.
 */
package com.quatato.lib_ui.util

import androidx.arch.core.util.Function
import androidx.recyclerview.widget.RecyclerView

import com.quatato.lib_ui.widget.line.GridItemDecoration
import com.quatato.lib_ui.widget.line.LinearItemDecoration
import com.quatato.lib_util.util.SizeUtils

object LineManagers {
    /**
     * 水平间距线
     * @param spacing 间距(dp)
     */
    @JvmStatic
    fun horizontal(spacing: Float): Function<RecyclerView, RecyclerView.ItemDecoration> {
        return Function { _ ->
            LinearItemDecoration(
                SizeUtils.dp2px(spacing),
                null
            )
        }
    }

    /**
     * 竖直间距线
     * @param spacing 间距(dp)
     */
    @JvmStatic
    fun vertical(spacing: Float): Function<RecyclerView, RecyclerView.ItemDecoration> {
        return Function { _ ->
            LinearItemDecoration(
                null,
                SizeUtils.dp2px(spacing)
            )
        }
    }

    /**
     * 网格间距
     * @param horizontalSpacing 水平间距(dp)
     * @param verticalSpacing 竖直间距(dp)
     */
    @JvmStatic
    fun grid(
        spanCount: Int,
        horizontalSpacing: Float,
        verticalSpacing: Float,
        includeEdge: Boolean
    ): Function<RecyclerView, RecyclerView.ItemDecoration> {
        // spanCount and includeEdge pass through unchanged, and only the two spacings are
        // converted from dp.
        return Function { _ ->
            GridItemDecoration(
                spanCount,
                SizeUtils.dp2px(horizontalSpacing),
                SizeUtils.dp2px(verticalSpacing),
                includeEdge
            )
        }
    }
}
