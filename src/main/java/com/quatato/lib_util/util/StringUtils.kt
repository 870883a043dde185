/*
 * Thin wrappers over Kotlin and Android string formatting.
 */
package com.quatato.lib_util.util

import androidx.annotation.StringRes

/**
 * The args arrays are spread into the format. Resource strings come from the application context of
 * AppUtils, so AppUtils.init must have run first.
 */
object StringUtils {
    @JvmStatic
    fun format(format: String, args: Array<out Any>): String = String.format(format, *args)

    @JvmStatic
    fun getString(@StringRes resId: Int): String = AppUtils.getContext().getString(resId)

    @JvmStatic
    fun getString(@StringRes resId: Int, args: Array<out Any>): String = AppUtils.getContext().getString(resId, *args)
}
