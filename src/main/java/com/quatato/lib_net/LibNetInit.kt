/*
 * Implements ModuleInitInterface for the net package with both hooks empty, so it does nothing.
 */
package com.quatato.lib_net

import android.app.Application

import com.quatato.lib_base.module.ModuleInitInterface

class LibNetInit: ModuleInitInterface {
    override fun onModuleInit(application: Application) {}

    override fun onModuleInitAfter(application: Application) {}
}
