/*
 * Builds factories for RecyclerView layout managers. Each method captures its settings and returns
 * a Function. Only when that Function is applied to a RecyclerView does it create a manager, using
 * that view's context. Because nothing is built up front, one factory can make a separate manager
 * for each RecyclerView it is given. The Orientation annotation marks orientation arguments
 * without checking them.
 */
package com.quatato.lib_ui.util

import androidx.arch.core.util.Function
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

object LayoutManagers {
    /**
     * 垂直线性布局，不反转
     */
    @JvmStatic
    fun linear(): Function<RecyclerView, RecyclerView.LayoutManager> {
        // Delegates to the two-argument overload with the same values its defaults already supply.
        return linear(RecyclerView.VERTICAL, false)
    }

    /**
     * orientation:
     * RecyclerView.VERTICAL
     * RecyclerView.HORIZONTAL
     * @param orientation 布局方向
     *
     * reverseLayout:
     * true：从后到前
     * false: 从前到后
     * @param reverseLayout 反转布局
     */
    @JvmStatic
    fun linear(
        @Orientation orientation: Int = RecyclerView.VERTICAL,
        reverseLayout: Boolean = false,
    ): Function<RecyclerView, RecyclerView.LayoutManager> {
        // Orientation and the reverse flag are captured here, and the RecyclerView supplies only
        // the context.
        return Function { rv ->
            LinearLayoutManager(
                rv.context,
                orientation,
                reverseLayout
            )
        }
    }

    /**
     * 垂直网格布局
     */
    @JvmStatic
    fun verticalGrid(
        spanCount: Int
    ): Function<RecyclerView, RecyclerView.LayoutManager> {
        return Function { rv ->
            GridLayoutManager(
                rv.context,
                spanCount,
            )
        }
    }


    /**
     * 垂直网格布局
     */
    @JvmStatic
    fun verticalGrid(
        spanCount: Int,
        lookup: GridLayoutManager.SpanSizeLookup?
    ): Function<RecyclerView, RecyclerView.LayoutManager> {
        return Function { rv ->
            GridLayoutManager(
                rv.context,
                spanCount,
            ).apply {
                // With a null lookup the manager keeps its default span lookup, where each item
                // takes one span.
                lookup?.let { this.spanSizeLookup = it }
            }
        }
    }

    /**
     * orientation:
     * RecyclerView.VERTICAL
     * RecyclerView.HORIZONTAL
     * @param orientation 布局方向
     *
     * reverseLayout:
     * true：从后到前
     * false: 从前到后
     * @param reverseLayout 反转布局
     */
    @JvmStatic
    fun grid(
        spanCount: Int,
        @Orientation orientation: Int,
        reverseLayout: Boolean,
    ): Function<RecyclerView, RecyclerView.LayoutManager> {
        return Function { rv ->
            GridLayoutManager(
                rv.context,
                spanCount,
                orientation,
                reverseLayout
            )
        }
    }

    /**
     * 瀑布流
     */
    @JvmStatic
    fun staggeredGrid(
        spanCount: Int,
        @Orientation orientation: Int
    ): Function<RecyclerView, RecyclerView.LayoutManager> {
        // The RecyclerView argument is ignored because this manager's constructor takes no
        // context.
        return Function { _ ->
            // 第一个参数表示列数，对于竖直方向滚动的瀑布流来说就是列数
            // 第二个参数表示方向
            StaggeredGridLayoutManager(spanCount, orientation)
        }
    }

    /**
     * SOURCE retention drops the marker from compiled classes, so it documents the expected
     * RecyclerView constants but does not enforce them.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Orientation
}
