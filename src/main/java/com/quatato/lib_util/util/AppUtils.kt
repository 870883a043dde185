/*
 * Process-wide holder for the Application. getContext hands its context to the other helpers, and
 * the version name, version code and debuggable flag are cached lazily from it. init must run
 * before any other call, or getContext throws.
 */
package com.quatato.lib_util.util

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Process

object AppUtils {
    private var application: Application? = null
    fun init(application: Application) {
        // The first Application wins, and later calls are ignored.
        if (this.application == null) {
            this.application = application
        }
    }

    fun getContext(): Context = application?.applicationContext
        ?: throw NullPointerException("AppUtil未初始化")

    private var cachedVersionName = ""

    fun getVersionName(): String {
        if (cachedVersionName.isBlank()) {
            val packageInfo =
                getContext().packageManager.getPackageInfo(getContext().packageName, 0)
            // One PackageInfo lookup fills both caches, so a later getVersionCode call skips the
            // query.
            @Suppress("DEPRECATION") cachedVersionCode = packageInfo.versionCode
            cachedVersionName = packageInfo.versionName
        }
        return cachedVersionName
    }

    private var cachedVersionCode = 0

    fun getVersionCode(): Int {
        // Zero counts as not yet loaded, so an app whose version code is 0 queries the package
        // manager on every call.
        if (cachedVersionCode == 0) {
            val packageInfo =
                getContext().packageManager.getPackageInfo(getContext().packageName, 0)
            @Suppress("DEPRECATION") cachedVersionCode = packageInfo.versionCode
            cachedVersionName = packageInfo.versionName
        }
        return cachedVersionCode

    }

    fun restartApp() {
        getContext().run {
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                // Clears activities above the launch activity before the process is killed below.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }.also {
                startActivity(it)
            }
        }
        Process.killProcess(Process.myPid())

    }

    private var debugFlag: Boolean? = null

    fun isDebug(): Boolean {
        if (debugFlag == null) {
            debugFlag = getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }
        return debugFlag ?: false
    }

}
