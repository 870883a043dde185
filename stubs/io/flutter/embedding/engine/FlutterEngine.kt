/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine), which these machines lack: no Dart VM
 * and no rendering, only its plugins and its messenger. DartExecutor plays the Dart side: it calls
 * methods on native channels and receives what native code sends with invokeMethod.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
}

class DartExecutor : BinaryMessenger {
    /**
     * A channel with no handler throws NoSuchElementException here, while the real engine replies
     * empty, which Dart turns into MissingPluginException.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Dart side does with each call native code sends it, with the channel's name. */
    var dartReceiver: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    override fun send(channel: String, call: MethodCall) = dartReceiver(channel, call)

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side calls [method] on [channel]; [reply] gets the native answer. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), reply)
}
