/*
 * Identifies ROMs by their system properties and checks vendor app-ops. Both go through hidden
 * platform methods by reflection, and every failure becomes "" or false instead of an exception.
 */
package net.vellevex.botu_guardian.permission.rom

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

object RomUtils {
    /** MIUI names its UI version in this property; other ROMs leave it empty. */
    @JvmStatic
    fun checkIsMiuiRom(): Boolean = getSystemProperty("ro.miui.ui.version.name").isNotEmpty()

    /** Vivo's ROMs name their OS version in this property; other ROMs leave it empty. */
    @JvmStatic
    fun checkIsVivoRom(): Boolean = getSystemProperty("ro.vivo.os.version").isNotEmpty()

    /** Reads android.os.SystemProperties, hidden from apps, by reflection; "" when unset or unreadable. */
    @JvmStatic
    fun getSystemProperty(key: String): String = try {
        // SystemProperties.get is static, so it is invoked with a null receiver.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    } catch (e: Exception) {
        ""
    }

    /**
     * Whether the vendor's own app-op [op] is allowed for this app, through the hidden
     * AppOpsManager.checkOpNoThrow; false when the ROM does not answer.
     */
    @JvmStatic
    fun checkOp(context: Context, op: Int): Boolean = try {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // The int overload is hidden from apps, which is why it is looked up by reflection instead
        // of called directly.
        val checkOpNoThrow = AppOpsManager::class.java.getMethod(
            "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
        )
        // Only MODE_ALLOWED counts; MODE_IGNORED, MODE_ERRORED and MODE_DEFAULT all give false.
        checkOpNoThrow.invoke(appOps, op, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        false
    }
}
