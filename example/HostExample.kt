/*
 * Drives MainActivity's Flutter channel the way the Dart side would, and prints each reply and
 * each call that reaches Dart. The call helper prints the single reply, or a placeholder while the
 * list is still empty. Permission and ringing steps change the device state first, then idle the
 * main looper so queued callbacks run before anything is read.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.TelephonyManager
import net.vellevex.botu_guardian.DartSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Flutter host's part: starts MainActivity, calls channel my_native_plugin as Dart does and prints
 * each reply and each call that reaches Dart. Run: mvn -q test -Pexample -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val dart = DartSide()
    private val activity get() = dart.activity

    /**
     * Returns the reply list as given; single() in the print expects at most one reply per call.
     */
    private fun call(method: String, arguments: Any? = null): List<Any?> {
        val replies = dart.call(method, arguments)
        println("Dart: $method${arguments ?: ""} -> ${if (replies.isEmpty()) "(no reply yet)" else replies.single()}")
        return replies
    }

    @Test
    fun run() {
        // Prints every method call that native code sends towards Dart, so later steps show what
        // reached it.
        activity.flutterEngine.dartExecutor.dartReceiver = { channel, call -> println("Dart received on $channel: ${call.method}(${call.arguments})") }
        for (method in listOf("getDialerRoleStatus", "getCallScreeningRoleStatus", "isMIUI", "isHarmonyOS", "getHarmonyVersion",
            "isHarmonyPureMode", "getBackgroundPopupPermissionStatus", "getLockShowPermissionStatus", "elapsedRealtime")) {
            call(method)
        }
        call("getPermissionStatus", mapOf("permissionName" to "CAMERA"))
        // The reply list is kept so it can be printed again once the permission result has been
        // delivered.
        val request = call("requestPermission", mapOf("permissionName" to "CAMERA"))

        println("Device: the user allows the camera in the system's dialog")
        // Grants the permission first, so status checks after the result see it as granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The names and results arrays are parallel: the entry at index 0 of results belongs to
        // the entry at index 0 of names.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Answers the activity most recently started for a result, which is the system's
        // permission request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        // Runs the result callbacks queued on the main thread before the reply is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Dart: requestPermission{permissionName=CAMERA} -> ${request.single()}")
        call("getPermissionStatus", mapOf("permissionName" to "CAMERA"))

        call("startForegroundCoreService")
        // Shows which service class startForegroundCoreService launched.
        println("Device: started ${shadowOf(activity.application).nextStartedService.component?.className}")

        println("Device: a call rings")
        activity.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        // Lets any receiver registered for phone-state changes handle the ringing broadcast.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
