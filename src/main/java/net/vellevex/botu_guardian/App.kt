/*
 * Application entry point that runs each library module's two-stage initialisation, in a fixed
 * module order, after the base class's own setup.
 */
package net.vellevex.botu_guardian

import com.quatato.lib_base.LibBaseInit
import com.quatato.lib_base.base.BaseApplication
import com.quatato.lib_net.LibNetInit
import com.quatato.lib_ui.LibUIInit
import com.quatato.lib_util.LibUtilInit

class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // Every module's onModuleInit runs before any module's onModuleInitAfter.
        val modules = listOf(LibBaseInit(), LibNetInit(), LibUIInit(), LibUtilInit())
        // Both passes go through the list in the same order, starting with LibBaseInit and ending
        // with LibUtilInit.
        modules.forEach { it.onModuleInit(this) }
        modules.forEach { it.onModuleInitAfter(this) }
    }
}
