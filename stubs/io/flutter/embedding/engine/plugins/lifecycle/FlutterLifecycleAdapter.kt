/*
 * Stand-in for Flutter's flutter_plugin_android_lifecycle (io.flutter.embedding.engine.plugins.lifecycle),
 * which these machines lack: the lifecycle of the activity a plugin is attached to.
 */
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Returns the Lifecycle as is, with no HiddenLifecycleReference to unwrap.
 */
object FlutterLifecycleAdapter {
    @JvmStatic
    fun getActivityLifecycle(binding: ActivityPluginBinding): Lifecycle = binding.lifecycle
}
