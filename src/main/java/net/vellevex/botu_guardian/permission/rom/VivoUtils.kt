/*
 * Reads Vivo's permission states by querying one provider table per permission for this package's
 * row.
 */
package net.vellevex.botu_guardian.permission.rom

import android.content.Context
import android.net.Uri

/**
 * Vivo's permission manager publishes each app's state in a content provider: currentstate 0 is
 * allowed. Where the provider gives no row, the permission counts as not allowed.
 */
object VivoUtils {
    private const val PROVIDER = "content://com.vivo.permissionmanager.provider.permission/"

    /** Whether the app may start activities from the background. */
    @JvmStatic
    fun getVivoBgStartActivityPermissionStatus(context: Context): Boolean = isAllowed(context, "start_bg_activity")

    /** Whether the app may show on the lock screen. */
    @JvmStatic
    fun getVivoLockStatus(context: Context): Boolean = isAllowed(context, "control_locked_screen_action")

    private fun isAllowed(context: Context, table: String): Boolean = try {
        // use closes the cursor; a null cursor and an empty result both give false.
        context.contentResolver.query(
            Uri.parse(PROVIDER + table), null, "pkgname = ?", arrayOf(context.packageName), null
        )?.use { it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("currentstate")) == 0 } ?: false
    } catch (e: Exception) {
        // A missing currentstate column or a denied query throws, and that also ends up as false.
        false
    }
}
