/*
 * Detects HarmonyOS and reads its version and pure-mode state, using reflection, a system property
 * and a secure setting.
 */
package net.vellevex.botu_guardian.permission.rom

import android.content.Context
import android.provider.Settings

object HarmonyUtil {
    /** HarmonyOS names "harmony" as its brand through com.huawei.system.BuildEx, which other ROMs lack. */
    @JvmStatic
    fun isHarmonyOs(): Boolean = try {
        // A static method is invoked with a null receiver. Any failure, including a missing class
        // on other ROMs, falls through to false.
        val brand = Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand").invoke(null)
        "harmony".equals(brand as String?, ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    /** The HarmonyOS version, "" on other ROMs. */
    @JvmStatic
    fun getHarmonyVersion(): String = RomUtils.getSystemProperty("hw_sc.build.platform.version")

    /** HarmonyOS's secure setting pure_mode_state is 0 while pure mode is on; false without a context. */
    @JvmStatic
    fun isPureMode(context: Context?): Boolean =
        context != null && Settings.Secure.getInt(context.contentResolver, "pure_mode_state", 1) == 0
}
