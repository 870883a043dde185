/*
 * Runs MainActivity up to resumed with setup() and collects through the engine's dartReceiver
 * every call native code makes toward Dart. call() goes through invokeFromDart, so replies come
 * back through a MethodChannel.Result.
 */
package net.vellevex.botu_guardian

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and plays the Dart side of channel my_native_plugin. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** Each method and argument native code sent to Dart, in order. */
    val received = ArrayList<Pair<String, Any?>>()

    init {
        activity.flutterEngine.dartExecutor.dartReceiver = { _, call -> received += call.method to call.arguments }
    }

    /** Calls [method] as Dart does; the replies that have come once the main looper is idle. */
    fun call(method: String, arguments: Any? = null): List<Any?> {
        val replies = ArrayList<Any?>()
        activity.flutterEngine.dartExecutor.invokeFromDart("my_native_plugin", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun notImplemented() { replies += "MissingPluginException" }
        })
        // A reply sent after this idle, for example from a later activity result or onResume, is
        // still added to the returned list, which is why tests keep it and assert afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        return replies
    }
}
