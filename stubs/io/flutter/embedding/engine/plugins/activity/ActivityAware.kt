/*
 * Stand-in for the Flutter engine's activity binding (io.flutter.embedding.engine.plugins.activity),
 * which these machines lack: the activity, its lifecycle, and the listeners of its activity results.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Flutter's binding hides the lifecycle in a HiddenLifecycleReference, but here lifecycle is the
 * Lifecycle itself.
 */
class ActivityPluginBinding(val activity: Activity, val lifecycle: Lifecycle) {
    private val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    /** Hands the result to every listener; true when one claimed it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.count { it.onActivityResult(requestCode, resultCode, data) } > 0
}
