/*
 * Stand-in for the Flutter engine's plugin messaging (io.flutter.plugin.common), which these machines
 * lack: only the members the app calls. Calls travel as objects between native code and the engine's
 * DartExecutor, which plays the Dart side; no codec.
 */
package io.flutter.plugin.common

import android.content.Intent

/** Carries a channel's method calls between native code and the Dart side. */
interface BinaryMessenger {
    /** Native code sends [call] on [channel] to the Dart side. */
    fun send(channel: String, call: MethodCall)

    /** [handler] answers the Dart side's calls on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's Result also has error, but here only success and notImplemented exist.
     */
    interface Result {
        fun success(result: Any?)

        /** No handler knows the method; on the Dart side the call fails with MissingPluginException. */
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * With no codec, arguments that the standard codec would reject still get through.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

interface PluginRegistry {
    /** Returns true when it claims the result. */
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
