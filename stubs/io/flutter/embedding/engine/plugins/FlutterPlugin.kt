/*
 * Stand-in for the Flutter engine's plugin API (io.flutter.embedding.engine.plugins), which these
 * machines lack: a plugin is attached to the engine when added and, when ActivityAware, to the
 * activity the engine runs in; both are detached when the engine is destroyed.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

/** The plugins of one engine. */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Flutter's registry ignores a second plugin of a class already registered, but here
     * duplicates are added and attached again.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activityBinding: ActivityPluginBinding) {
        this.activityBinding = activityBinding
        plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(activityBinding) }
    }

    fun destroy() {
        plugins.forEach {
            if (activityBinding != null) (it as? ActivityAware)?.onDetachedFromActivity()
            it.onDetachedFromEngine(binding)
        }
        plugins.clear()
        activityBinding = null
    }
}
