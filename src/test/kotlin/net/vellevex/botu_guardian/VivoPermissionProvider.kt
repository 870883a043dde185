/*
 * A content provider that tests register under vivo's permission-manager authority. Any query
 * answers one row: the first selection argument as pkgname and the shared currentState, which
 * tests set before asking for lock-show status.
 */
package net.vellevex.botu_guardian

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.quatato.lib_base.base.BaseContentProvider

/** Vivo's permission manager as the device has it: one row per app with its currentstate. */
class VivoPermissionProvider : BaseContentProvider() {
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("pkgname", "currentstate")).apply { addRow(arrayOf(selectionArgs!![0], currentState)) }

    companion object {
        var currentState = 1
    }
}
