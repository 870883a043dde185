/*
 * Checks Huawei's background pop-up app-op for this app.
 */
package net.vellevex.botu_guardian.permission.rom

import android.content.Context

object HuaweiUtils {
    /** Huawei's app-op for pop-up windows from the background. */
    private const val OP_POPUP_BACKGROUND_WINDOW = 100000

    @JvmStatic
    fun getBgStartPermissionStatus(context: Context): Boolean = RomUtils.checkOp(context, OP_POPUP_BACKGROUND_WINDOW)
}
