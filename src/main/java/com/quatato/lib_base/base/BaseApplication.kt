/*
 * Open Application subclass whose onCreate does nothing beyond the platform's own onCreate.
 */
package com.quatato.lib_base.base

import android.app.Application

open class BaseApplication: Application() {


    override fun onCreate() {
        super.onCreate()
    }
}
