/*
 * Two-hook contract a module implements to run setup against the Application.
 */
package com.quatato.lib_base.module

import android.app.Application

interface ModuleInitInterface {
    fun onModuleInit(application: Application)

    fun onModuleInitAfter(application: Application)
}
