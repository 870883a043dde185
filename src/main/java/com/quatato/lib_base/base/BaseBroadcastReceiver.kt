/*
 * Open receiver marked with AndroidEntryPoint for Hilt field injection; its own onReceive body is
 * empty, so subclasses supply all the handling.
 */
package com.quatato.lib_base.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
open class BaseBroadcastReceiver: BroadcastReceiver() {
    /**
     * Hilt injects inside super.onReceive, so subclasses must call super before using injected
     * fields.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
