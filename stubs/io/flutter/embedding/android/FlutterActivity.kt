/*
 * Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android), which these machines lack: it
 * creates an engine, lets the app configure it, attaches the engine's plugins to this activity, follows
 * the activity's lifecycle, hands activity results to the plugins' listeners, and destroys the engine
 * with the activity. It shows no Flutter UI.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    lateinit var flutterEngine: FlutterEngine
        private set
    private lateinit var activityBinding: ActivityPluginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        activityBinding = ActivityPluginBinding(this, lifecycleRegistry)
        flutterEngine.plugins.attachToActivity(activityBinding)
        configureFlutterEngine(flutterEngine)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    /**
     * Empty here, whereas Flutter's FlutterActivity by default registers the app's generated
     * plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        flutterEngine.plugins.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityBinding.onActivityResult(requestCode, resultCode, data)
    }
}
