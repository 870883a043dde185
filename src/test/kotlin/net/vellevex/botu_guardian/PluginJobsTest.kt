/*
 * Robolectric tests of the my_native_plugin channel driven through DartSide. They cover role
 * checks and requests, permission checks and requests, ROM checks, elapsedRealtime and the
 * foreground service. Request replies often come after dart.call returns, so tests keep the
 * returned list and check it after delivering an activity result, a permission answer or a resume.
 * In the asserts 1 means held or granted and 0 means not. 2 means only partly granted, and 3 means
 * denied with no rationale or a role screen dismissed at once.
 */
package net.vellevex.botu_guardian

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemProperties
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val dart = DartSide()
    private val activity get() = dart.activity
    private val roleManager get() = activity.getSystemService(RoleManager::class.java)

    /**
     * Idles first so the permission fragment has made its request, which Robolectric records as an
     * activity started for result. The answer carries names and results as parallel arrays in the
     * platform's extras, and the second idle lets the reply run.
     */
    private fun answerPermissionRequest(vararg results: Pair<String, Int>) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.map { it.first }.toTypedArray())
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.map { it.second }.toIntArray())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun roleStatusFollowsTheRolesHeld() {
        // With nothing held both give 0; each role becomes 1 once the role manager shadow holds
        // it.
        assertEquals(listOf(0), dart.call("getDialerRoleStatus"))
        assertEquals(listOf(0), dart.call("getCallScreeningRoleStatus"))
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER)
        assertEquals(listOf(1), dart.call("getDialerRoleStatus"))
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertEquals(listOf(1), dart.call("getCallScreeningRoleStatus"))
    }

    @Test
    fun roleRequestsAreAnsweredOnceByTheActivityResult() {
        for ((method, role) in listOf("requestDialerRole" to RoleManager.ROLE_DIALER, "requestCallScreeningRole" to RoleManager.ROLE_CALL_SCREENING)) {
            val replies = dart.call(method)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
            assertEquals(role, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            // Resuming after the result would answer again if the request were still open; a
            // single 1 shows it was answered once.
            dart.controller.pause().resume()
            assertEquals(listOf(1), replies)
        }
    }

    @Test
    fun aRoleRequestAfterAConfigChangeIsAnsweredInTheNewActivity() {
        // Acts out a configuration change: the plugin drops the old activity and is bound to a new
        // FlutterActivity, whose binding then delivers the result.
        MyNativePlugin.onDetachedFromActivityForConfigChanges()
        val next = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        val binding = ActivityPluginBinding(next, next.lifecycle)
        MyNativePlugin.onReattachedToActivityForConfigChanges(binding)
        val replies = dart.call("requestDialerRole")
        // The request code is the one the new activity's request used, and the reply still reaches
        // the list from dart.call.
        binding.onActivityResult(shadowOf(next).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, null)
        assertEquals(listOf(1), replies)
    }

    @Test
    fun aRoleScreenDismissedWithin100msGives3AndLaterGives0() {
        val quick = dart.call("requestCallScreeningRole")
        // Cancelled at once, well within 100 ms, gives 3.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(3), quick)

        val slow = dart.call("requestDialerRole")
        // 150 ms pass before the cancel, so the same result gives 0.
        Thread.sleep(150)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(0), slow)
    }

    @Test
    fun aRoleRequestIsAnsweredByOnResumeWhenNoResultComes() {
        val replies = dart.call("requestDialerRole")
        // No result is delivered; on resume the plugin reads the role, now held, and answers 1.
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER)
        dart.controller.pause().resume()
        assertEquals(listOf(1), replies)

        val late = dart.call("requestCallScreeningRole")
        // Without the role, a resume 150 ms later answers 0.
        Thread.sleep(150)
        dart.controller.pause().resume()
        assertEquals(listOf(0), late)
    }

    @Test
    fun withNoActivityTheActivityJobsAnswer0() {
        // MyNativePlugin is one object per process; in a new process no activity has attached yet.
        MyNativePlugin::class.java.getDeclaredField("activity").apply { isAccessible = true }.set(MyNativePlugin, null)
        // Each job answers 0 at once; every call gets permissionName, but only the permission
        // methods read it.
        for (method in listOf("requestDialerRole", "requestCallScreeningRole", "getPermissionStatus", "requestPermission")) {
            assertEquals(listOf(0), dart.call(method, mapOf("permissionName" to "CAMERA")))
        }
    }

    @Test
    fun permissionStatusReadsTheSystem() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val packageManager = shadowOf(activity.packageManager)
        // CAMERA not granted gives 0 with a rationale to show and 3 without one; once granted it
        // gives 1.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertEquals(listOf(0), dart.call("getPermissionStatus", mapOf("permissionName" to "CAMERA")))
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        assertEquals(listOf(3), dart.call("getPermissionStatus", mapOf("permissionName" to "CAMERA")))
        app.grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(1), dart.call("getPermissionStatus", mapOf("permissionName" to "CAMERA")))

        // ALBUM gives 2 when only the user-selected media permission is held and 1 once
        // READ_MEDIA_IMAGES is held too.
        app.grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        assertEquals(listOf(2), dart.call("getPermissionStatus", mapOf("permissionName" to "ALBUM")))
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(listOf(1), dart.call("getPermissionStatus", mapOf("permissionName" to "ALBUM")))

        // FLOATING_WINDOW follows canDrawOverlays; an unknown name or no argument gives 0.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(1), dart.call("getPermissionStatus", mapOf("permissionName" to "FLOATING_WINDOW")))
        assertEquals(listOf(0), dart.call("getPermissionStatus", mapOf("permissionName" to "UNKNOWN")))
        assertEquals(listOf(0), dart.call("getPermissionStatus"))
    }

    @Test
    fun requestPermissionGivesTheSystemsAnswer() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        val location = mapOf("permissionName" to "LOCATION")

        // Four rounds: both granted gives 1 and one granted gives 2. Both denied with rationales
        // gives 0. Both denied once fine has no rationale gives 3, since one such permission is
        // enough.
        val all = dart.call("requestPermission", location)
        answerPermissionRequest(fine to granted, coarse to granted)
        assertEquals(listOf(1), all)

        val some = dart.call("requestPermission", location)
        answerPermissionRequest(fine to denied, coarse to granted)
        assertEquals(listOf(2), some)

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(coarse, true)
        val none = dart.call("requestPermission", location)
        answerPermissionRequest(fine to denied, coarse to denied)
        assertEquals(listOf(0), none)

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(fine, false)
        val never = dart.call("requestPermission", location)
        answerPermissionRequest(fine to denied, coarse to denied)
        assertEquals(listOf(3), never)
    }

    @Test
    fun backgroundPopupIsAllowedOnOtherRomsAndAsksMiui() {
        // Without the MIUI property the answer is 1 with no check.
        assertEquals(listOf(1), dart.call("getBackgroundPopupPermissionStatus"))
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140")
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // On MIUI, app op 10021 for this uid and package decides: MODE_IGNORED gives 0 and
        // MODE_ALLOWED 1.
        appOps.setMode(10021, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(listOf(0), dart.call("getBackgroundPopupPermissionStatus"))
        appOps.setMode(10021, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(listOf(1), dart.call("getBackgroundPopupPermissionStatus"))
    }

    @Test
    fun lockShowAsksVivosPermissionProvider() {
        assertEquals(listOf(1), dart.call("getLockShowPermissionStatus"))
        ShadowSystemProperties.override("ro.vivo.os.version", "4.0")
        // On vivo with no provider registered the answer is 0.
        assertEquals(listOf(0), dart.call("getLockShowPermissionStatus"))
        // Registered under the authority the plugin queries; currentstate 0 then gives 1, and 1
        // gives 0.
        Robolectric.setupContentProvider(VivoPermissionProvider::class.java, "com.vivo.permissionmanager.provider.permission")
        VivoPermissionProvider.currentState = 0
        assertEquals(listOf(1), dart.call("getLockShowPermissionStatus"))
        VivoPermissionProvider.currentState = 1
        assertEquals(listOf(0), dart.call("getLockShowPermissionStatus"))
    }

    @Test
    fun romFactsAreReadFromTheDevice() {
        // With no properties set each check is false or empty; the overrides and a pure_mode_state
        // of 0 then give MIUI, the Harmony version and pure mode.
        assertEquals(listOf(false), dart.call("isMIUI"))
        assertEquals(listOf(false), dart.call("isHarmonyOS"))
        assertEquals(listOf(""), dart.call("getHarmonyVersion"))
        assertEquals(listOf(false), dart.call("isHarmonyPureMode"))
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140")
        ShadowSystemProperties.override("hw_sc.build.platform.version", "4.2.0")
        Settings.Secure.putInt(activity.contentResolver, "pure_mode_state", 0)
        assertEquals(listOf(true), dart.call("isMIUI"))
        assertEquals(listOf("4.2.0"), dart.call("getHarmonyVersion"))
        assertEquals(listOf(true), dart.call("isHarmonyPureMode"))
    }

    @Test
    fun elapsedRealtimeIsTheTimeSinceBoot() {
        val first = dart.call("elapsedRealtime").single() as Long
        // Robolectric's SystemClock.sleep advances its clock by exactly 1500 ms without waiting,
        // so the second reading is first + 1500.
        SystemClock.sleep(1500)
        assertEquals(listOf(first + 1500), dart.call("elapsedRealtime"))
    }

    @Test
    fun foregroundCoreServiceRunsInTheForeground() {
        // The start replies with null; an unknown method gets notImplemented, which DartSide
        // records as MissingPluginException.
        assertEquals(listOf(null), dart.call("startForegroundCoreService"))
        assertEquals(listOf("MissingPluginException"), dart.call("noSuchMethod"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ComponentName(activity, ForegroundCoreService::class.java), intent.component)
        // The service runs with the intent the app started, and its foreground notification must
        // carry the app's title and icon.
        val service = Robolectric.buildService(ForegroundCoreService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(activity.getString(R.string.foreground_notification_title), shadowOf(notification).contentTitle)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
    }
}
