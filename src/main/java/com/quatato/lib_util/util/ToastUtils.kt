/*
 * Shows toasts through the application context from AppUtils, so init must have run first. Each
 * overload turns plain text, a string resource or a format with arguments into text. It then hands
 * that text to show with a short or long duration.
 */
package com.quatato.lib_util.util

import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtils {

    fun showShort(text: CharSequence) {
        show(text, false)
    }

    fun showShort(@StringRes resId: Int) {
        val text = AppUtils.getContext().getString(resId)
        show(text, false)
    }

    fun showShort(@StringRes resId: Int, vararg args: Any) {
        val text = AppUtils.getContext().getString(resId, *args)
        show(text, false)
    }

    fun showShort(format: String, vararg args: Any) {
        val text = StringUtils.format(format, args)
        show(text, false)
    }


    fun showLong(text: CharSequence) {
        show(text, true)
    }

    fun showLong(@StringRes resId: Int) {
        val text = StringUtils.getString(resId)
        show(text, true)
    }

    fun showLong(@StringRes resId: Int, vararg args: Any) {
        val text = StringUtils.getString(resId, args)
        show(text, true)
    }

    fun showLong(format: String, vararg args: Any) {
        val text = StringUtils.format(format, args)
        show(text, true)
    }


    /**
     * isLong true picks Toast.LENGTH_LONG and false picks LENGTH_SHORT. The toast is built and
     * shown at once, with no thread switch.
     */
    private fun show(text: CharSequence, isLong: Boolean) {
        Toast.makeText(AppUtils.getContext(), text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
