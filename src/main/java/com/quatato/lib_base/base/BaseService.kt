/*
 * Hilt-injectable open Service base whose onBind returns null, which refuses binding unless a
 * subclass overrides it.
 */
package com.quatato.lib_base.base

import android.app.Service
import android.content.Intent
import android.os.IBinder

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
open class BaseService: Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
