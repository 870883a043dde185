/*
 * Module init hook that, after module init, stores the Application in AppUtils and lets Logger
 * print only in debuggable builds.
 */
package com.quatato.lib_util

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.quatato.lib_base.module.ModuleInitInterface
import com.quatato.lib_util.util.AppUtils

@Suppress("unused")
class LibUtilInit : ModuleInitInterface {
    override fun onModuleInitAfter(application: Application) {
        // Must come first, since isDebug reads the stored context.
        AppUtils.init(application)
        Logger.addLogAdapter(object : AndroidLogAdapter() {
            override fun isLoggable(priority: Int, tag: String?) = AppUtils.isDebug()
        })
    }

    override fun onModuleInit(application: Application) {
    }
}
