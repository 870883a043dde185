/*
 * Implements ModuleInitInterface with both hooks empty, so registering it runs no setup.
 */
package com.quatato.lib_base

import android.app.Application

import com.quatato.lib_base.module.ModuleInitInterface

class LibBaseInit: ModuleInitInterface {
    override fun onModuleInit(application: Application) {
    }

    override fun onModuleInitAfter(application: Application) {
    }
}
