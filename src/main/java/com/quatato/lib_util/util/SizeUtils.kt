/*
 * Converts dp to whole pixels.
 */
package com.quatato.lib_util.util

import android.content.res.Resources

object SizeUtils {
    /** dp to pixels at the screen's density, rounded. */
    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
