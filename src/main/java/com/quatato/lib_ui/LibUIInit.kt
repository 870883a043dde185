/*
 * Hooks the UI module into the module-init contract; both init callbacks are empty.
 */
package com.quatato.lib_ui

import android.app.Application

import com.quatato.lib_base.module.ModuleInitInterface

class LibUIInit : ModuleInitInterface {
    override fun onModuleInit(application: Application) {
    }

    override fun onModuleInitAfter(application: Application) {
    }
}
