/*
 * Checks two of MIUI's own app-ops for this app.
 */
package net.vellevex.botu_guardian.permission.rom

import android.content.Context

/** MIUI keeps its extra permissions as app-ops of its own. */
object MiuiUtils {
    /**
     * Both checks go through RomUtils.checkOp, so either returns false when reflection fails as
     * well as when the op is not allowed.
     */
    private const val OP_SHOW_WHEN_LOCKED = 10020
    private const val OP_BACKGROUND_START_ACTIVITY = 10021

    /** Whether the app may open windows from the background ("background pop-up"). */
    @JvmStatic
    fun isAllowed(context: Context): Boolean = RomUtils.checkOp(context, OP_BACKGROUND_START_ACTIVITY)

    /** Whether the app may show on the lock screen. */
    @JvmStatic
    fun canShowLockView(context: Context): Boolean = RomUtils.checkOp(context, OP_SHOW_WHEN_LOCKED)
}
