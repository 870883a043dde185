/*
 * Connects a Flutter MethodChannel named "my_native_plugin" to Android default-role checks,
 * runtime-permission checks and ROM-specific checks. Most calls answer with small integer codes: 1
 * means held or granted, 0 means not, 2 means partly granted, and 3 means either "do not ask
 * again" or a request that came back almost at once. Role requests are asynchronous. The pending
 * Result is stored and later settled by either the activity-result listener or the lifecycle
 * observer's onResume. Whichever of them runs first nulls the stored Result, so the other one
 * skips it. The single object keeps the activity, the lifecycle and lazily fetched system services
 * in fields shared by every call, and sendPhoneState/sendCallProcessing push events back over the
 * same channel.
 */
package net.vellevex.botu_guardian

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.telecom.TelecomManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import net.vellevex.botu_guardian.permission.rom.HarmonyUtil
import net.vellevex.botu_guardian.permission.rom.HuaweiUtils
import net.vellevex.botu_guardian.permission.rom.MiuiUtils
import net.vellevex.botu_guardian.permission.rom.RomUtils
import net.vellevex.botu_guardian.permission.rom.VivoUtils

/**
 * The object keeps an Activity and a Context in static fields, and this annotation silences the
 * lint warning about that.
 */
@SuppressLint("StaticFieldLeak")
object MyNativePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Set in onAttachedToActivity and replaced on reattach. The request branches and the
     * permission-status branch check it and answer 0 when it is null.
     */
    private var activity: Activity? = null
    private var lifecycle: Lifecycle? = null
    /**
     * Fetched on first use from the activity and then reused by the request handlers and both
     * role-status helpers.
     */
    private var roleManager: RoleManager? = null
    /**
     * Only used below Android Q, where the default dialer is read from TelecomManager instead of
     * RoleManager.
     */
    private var telecomManager: TelecomManager? = null
    /**
     * A non-null value means a dialer role request is still waiting for its answer. It is set to
     * null once the listener or onResume answers it.
     */
    private var requestDialerRoleResult: Result? = null
    private var requestCallScreeningRoleResult: Result? = null
    /**
     * Wall-clock time of the last role request, read when the user returns. For example, a request
     * at 1000 and a return at 1060 give 60 ms, which is under 100, so the answer is 3.
     */
    private var requestDialerRoleTimeMillis: Long = 0
    private var requestCallScreeningRoleTimeMillis: Long = 0
    private var channel: MethodChannel? = null
    private var applicationContext: Context? = null
    /**
     * These two codes tell the two role intents apart in activityResultListener, so they must
     * differ from each other.
     */
    private var dialerRoleRequestCode = 1
    private var callScreeningRoleRequestCode = 2

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        // The channel name must match the one used on the Dart side, or calls will never reach
        // onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "my_native_plugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The adapter exposes the host activity's Lifecycle, so the observer's onResume runs when
        // the user comes back from a system role or permission screen.
        lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
        lifecycle?.addObserver(defaultLifecycleObserver)
        // Receives the results of the startActivityForResult calls made for role requests.
        binding.addActivityResultListener(activityResultListener)
    }

    /**
     * Nothing is torn down here. Reattachment goes through onAttachedToActivity again, which
     * replaces the activity and lifecycle and registers the observer and listener on the new
     * binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // This only stops the resume callbacks. The activity field and any pending role Result
        // keep their values.
        lifecycle?.removeObserver(defaultLifecycleObserver)
        lifecycle = null
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    }

    /**
     * Dispatches on the method name, and any name not listed falls through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getDialerRoleStatus" -> {
                if (isDefaultDialerRolePackage()) {
                    result.success(1)
                } else {
                    result.success(0)
                }
            }

            "requestDialerRole" -> {
                // Without an activity no dialog can be shown, so the caller gets 0 at once.
                if (activity != null) {
                    // The timestamp is taken before the dialog is launched, so the elapsed time
                    // measured on return covers the whole time the dialog was up.
                    requestDialerRoleTimeMillis = System.currentTimeMillis()
                    // On Q and later the RoleManager intent is started for a result. Below Q the
                    // change-default-dialer intent is started without a request code, so only
                    // onResume can answer it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (roleManager == null) {
                            roleManager = activity!!.getSystemService(Context.ROLE_SERVICE) as RoleManager
                        }

                        if (roleManager != null) {
                            val intent: Intent? =
                                roleManager?.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                            if (intent != null) {
                                requestDialerRoleResult = result
                                activity!!.startActivityForResult(intent, dialerRoleRequestCode)
                            }
                        }
                    } else {
                        val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        // The extra names this app's own package as the one the system should
                        // offer as the default dialer.
                        intent.putExtra(
                            TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            activity!!.packageName
                        )
                        requestDialerRoleResult = result
                        activity!!.startActivity(intent)
                    }
                } else {
                    result.success(0)
                }
            }

            "getCallScreeningRoleStatus" -> {
                if (isDefaultCallScreeningRolePackage()) {
                    result.success(1)
                } else {
                    result.success(0)
                }
            }

            "requestCallScreeningRole" -> {
                if (activity != null) {
                    requestCallScreeningRoleTimeMillis = System.currentTimeMillis()
                    // There is no call screening role below Q, so those versions answer 0 straight
                    // away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (roleManager == null) {
                            roleManager = activity?.getSystemService(Context.ROLE_SERVICE) as RoleManager
                        }

                        if (roleManager != null) {
                            val intent: Intent? =
                                roleManager?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                            if (intent != null) {
                                requestCallScreeningRoleResult = result
                                activity?.startActivityForResult(intent, callScreeningRoleRequestCode)
                            }
                        }
                    } else {
                        result.success(0)
                    }
                } else {
                    result.success(0)
                }
            }

            "getPermissionStatus" -> {
                if (activity != null) {
                    val permissions: MutableList<String> = ArrayList()
                    val permissionName = call.argument<String?>("permissionName")
                    if (permissionName != null) {
                        when (permissionName) {
                            "READ_PHONE_STATE" -> {
                                permissions.add(Manifest.permission.READ_PHONE_STATE)
                            }

                            "LOCATION" -> {
                                // Only fine location is checked here, while requestPermission asks
                                // for fine and coarse together.
                                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                            }

                            "GET_INSTALLED_APPS" -> {
                                // Above R (API 30) the string permission is checked. On R or lower
                                // the answer is 1 without any check.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                    permissions.add("com.android.permission.GET_INSTALLED_APPS")
                                } else {
                                    result.success(1)
                                    return
                                }
                            }

                            "POST_NOTIFICATIONS" -> {
                                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                            }

                            "FLOATING_WINDOW" -> {
                                permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            }

                            "READ_SMS" -> {
                                permissions.add(Manifest.permission.READ_SMS)
                            }

                            "ALBUM" -> {
                                // On API 34 and later, the user may have allowed only selected
                                // photos. If the user-selected permission is held, full image
                                // access gives 1 and selected-only access gives 2. If it is not
                                // held, the code falls through to the check below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                    val readMediaVisualUserSelected: Boolean =
                                        XXPermissions.isGranted(
                                            activity!!,
                                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                                        )
                                    val readMediaImages: Boolean = XXPermissions.isGranted(
                                        activity!!,
                                        Manifest.permission.READ_MEDIA_IMAGES
                                    )
                                    if (readMediaVisualUserSelected) {
                                        if (readMediaImages) {
                                            result.success(1)
                                            return
                                        } else {
                                            result.success(2)
                                            return
                                        }
                                    }
                                }
                                // API 33 and later check READ_MEDIA_IMAGES, and older versions
                                // check READ_EXTERNAL_STORAGE.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
                                } else {
                                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                                }
                            }

                            "RECORD_AUDIO" -> {
                                permissions.add(Manifest.permission.RECORD_AUDIO)
                            }

                            "READ_CALL_LOG" -> {
                                permissions.add(Manifest.permission.READ_CALL_LOG)
                            }

                            "CAMERA" -> {
                                permissions.add(Manifest.permission.CAMERA)
                            }
                        }
                    }

                    // The list is empty when the name is missing or not one of the cases above,
                    // and that also answers 0.
                    if (!permissions.isEmpty()) {
                        if (XXPermissions.isGranted(activity!!, permissions)) {
                            result.success(1)
                        } else {
                            if (XXPermissions.isDoNotAskAgainPermissions(activity!!, permissions)) {
                                result.success(3)
                            } else {
                                result.success(0)
                            }
                        }
                    } else {
                        result.success(0)
                    }
                } else {
                    result.success(0)
                }
            }

            "requestPermission" -> {
                // Builds the same name-to-permission mapping as the status call, then asks
                // XXPermissions to request the permissions and converts its callback into the same
                // codes.
                if (activity != null) {
                    val permissions: MutableList<String> = ArrayList()
                    val permissionName = call.argument<String?>("permissionName")
                    if (permissionName != null) {
                        when (permissionName) {
                            "READ_PHONE_STATE" -> {
                                permissions.add(Manifest.permission.READ_PHONE_STATE)
                            }

                            "LOCATION" -> {
                                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                                // Both location permissions are requested, so a user who grants
                                // only approximate location reaches onGranted with all false,
                                // which gives 2.
                                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            }

                            "GET_INSTALLED_APPS" -> {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                    permissions.add("com.android.permission.GET_INSTALLED_APPS")
                                } else {
                                    result.success(1)
                                    return
                                }
                            }

                            "POST_NOTIFICATIONS" -> {
                                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                            }

                            "FLOATING_WINDOW" -> {
                                permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            }

                            "READ_SMS" -> {
                                permissions.add(Manifest.permission.READ_SMS)
                            }

                            "ALBUM" -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                    // On API 34 and later both photo permissions are requested, so
                                    // picking only some photos grants the user-selected one alone,
                                    // which is reported as 2.
                                    permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
                                } else {
                                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                                }
                            }

                            "RECORD_AUDIO" -> {
                                permissions.add(Manifest.permission.RECORD_AUDIO)
                            }

                            "READ_CALL_LOG" -> {
                                permissions.add(Manifest.permission.READ_CALL_LOG)
                            }

                            "CAMERA" -> {
                                permissions.add(Manifest.permission.CAMERA)
                            }
                        }
                    }

                    XXPermissions.with(activity!!)
                        .permission(permissions)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(
                                permissions: List<String>,
                                all: Boolean
                            ) {
                                // A false value for all means only some of the requested
                                // permissions were granted.
                                if (!all) {
                                    result.success(2)
                                } else {
                                    result.success(1)
                                }
                            }

                            override fun onDenied(
                                permissions: List<String>,
                                never: Boolean
                            ) {
                                // When never is true, at least one permission was denied with
                                // do-not-ask-again, which is reported as 3. Otherwise the answer
                                // is 0.
                                if (never) {
                                    result.success(3)
                                } else {
                                    result.success(0)
                                }
                            }
                        })
                } else {
                    result.success(0)
                }
            }

            "getBackgroundPopupPermissionStatus" -> {
                // Checks the ROM in this order: MIUI, then Vivo, then HarmonyOS. The first match
                // decides, and any other ROM is treated as allowed and answers 1.
                val isAllowed: Boolean

                if (RomUtils.checkIsMiuiRom()) {
                    isAllowed = MiuiUtils.isAllowed(activity!!)
                } else if (RomUtils.checkIsVivoRom()) {
                    isAllowed = VivoUtils.getVivoBgStartActivityPermissionStatus(activity!!)
                } else if (HarmonyUtil.isHarmonyOs()) {
                    isAllowed = HuaweiUtils.getBgStartPermissionStatus(activity!!)
                } else {
                    isAllowed = true
                }

                if (isAllowed) {
                    result.success(1)
                } else {
                    result.success(0)
                }
            }

            "getLockShowPermissionStatus" -> {
                // Only MIUI and Vivo are checked for lock-screen display. All other ROMs,
                // HarmonyOS included, answer 1.
                val isAllowed: Boolean

                if (RomUtils.checkIsMiuiRom()) {
                    isAllowed = MiuiUtils.canShowLockView(activity!!)
                } else if (RomUtils.checkIsVivoRom()) {
                    isAllowed = VivoUtils.getVivoLockStatus(activity!!)
                } else {
                    isAllowed = true
                }

                if (isAllowed) {
                    result.success(1)
                } else {
                    result.success(0)
                }
            }

            "isMIUI" -> {
                // Unlike the status calls, these ROM queries return the helper's value directly
                // instead of an integer code.
                result.success(RomUtils.checkIsMiuiRom())
            }

            "isHarmonyOS" -> {
                result.success(HarmonyUtil.isHarmonyOs())
            }

            "getHarmonyVersion" -> {
                result.success(HarmonyUtil.getHarmonyVersion())
            }

            "isHarmonyPureMode" -> {
                // The activity is passed as it is here, so this call may receive null.
                result.success(HarmonyUtil.isPureMode(activity))
            }

            "elapsedRealtime" -> {
                // Returns milliseconds since boot, including deep sleep, as a Long.
                result.success(SystemClock.elapsedRealtime())
            }

            "startForegroundCoreService" -> {
                // The activity serves as the Context. If it is null nothing is started, but the
                // call still answers with null.
                activity?.startService(Intent(activity, ForegroundCoreService::class.java))
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Settles pending role requests when the activity resumes. This is the only path that answers
     * the pre-Q dialer request, because that intent was started without a request code. It reads
     * the role that is actually held instead of relying on a result code.
     */
    private val defaultLifecycleObserver: DefaultLifecycleObserver =
        object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)

                if (requestDialerRoleResult != null) {
                    if (isDefaultDialerRolePackage()) {
                        requestDialerRoleResult?.success(1)
                    } else {
                        // Coming back within 100 ms of the request is reported as 3, otherwise 0
                        val timeDiff = System.currentTimeMillis() - requestDialerRoleTimeMillis
                        if (timeDiff < 100) {
                            requestDialerRoleResult?.success(3)
                        } else {
                            requestDialerRoleResult?.success(0)
                        }
                    }
                    // Clearing the field makes later resumes and the activity-result listener skip
                    // this request, because their calls are on a null field.
                    requestDialerRoleResult = null
                }

                // Same handling for the call screening request, which is only set on Q and later.
                if (requestCallScreeningRoleResult != null) {
                    if (isDefaultCallScreeningRolePackage()) {
                        requestCallScreeningRoleResult?.success(1)
                    } else {
                        val timeDiff =
                            System.currentTimeMillis() - requestCallScreeningRoleTimeMillis
                        if (timeDiff < 100) {
                            requestCallScreeningRoleResult?.success(3)
                        } else {
                            requestCallScreeningRoleResult?.success(0)
                        }
                    }
                    requestCallScreeningRoleResult = null
                }
            }
        }

    /**
     * On Q and later this asks RoleManager whether the dialer role is held, and on the first call
     * it needs an attached activity to fetch the service. Below Q it compares TelecomManager's
     * default dialer package with this app's package name, and a null default package gives false.
     */
    private fun isDefaultDialerRolePackage(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (roleManager == null) {
                roleManager = activity!!.getSystemService(Context.ROLE_SERVICE) as RoleManager
            }

            return roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) ?: false
        }

        if (telecomManager == null) {
            telecomManager = activity?.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        }

        var isDialer = false
        if (telecomManager?.getDefaultDialerPackage() != null) {
            // The comparison is false whenever the activity is null, because the default package
            // was already found to be non-null.
            isDialer = (telecomManager?.defaultDialerPackage == activity?.packageName)
        }

        return isDialer
    }

    /**
     * Below Q this returns false, since the call screening role does not exist there.
     */
    private fun isDefaultCallScreeningRolePackage(): Boolean {
        var isCallScreening = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (roleManager == null) {
                roleManager = activity!!.getSystemService(Context.ROLE_SERVICE) as RoleManager
            }

            if (roleManager != null) {
                isCallScreening = roleManager!!.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
            }
        }

        return isCallScreening
    }

    /**
     * Sends a string event to Dart. If onAttachedToEngine has not created the channel yet, nothing
     * is sent.
     */
    fun sendPhoneState(state: String) {
        channel?.invokeMethod("onPhoneState", state)
    }

    fun sendCallProcessing(state: String) {
        channel?.invokeMethod("onCallProcessing", state)
    }

    /**
     * Handles results of the two role intents. RESULT_OK gives 1. Any other result code gives 3
     * when it arrives within 100 ms of the request, for example 40 ms, and 0 otherwise, for
     * example 5000 ms.
     */
    private val activityResultListener: PluginRegistry.ActivityResultListener =
        PluginRegistry.ActivityResultListener { requestCode, resultCode, data ->
            if (requestCode == dialerRoleRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    requestDialerRoleResult?.success(1)
                } else {
                    val timeDiff = System.currentTimeMillis() - requestDialerRoleTimeMillis
                    if (timeDiff < 100) {
                        requestDialerRoleResult?.success(3)
                    } else {
                        requestDialerRoleResult?.success(0)
                    }
                }
                requestDialerRoleResult = null
            } else if (requestCode == callScreeningRoleRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    requestCallScreeningRoleResult?.success(1)
                } else {
                    val timeDiff =
                        System.currentTimeMillis() - requestCallScreeningRoleTimeMillis
                    if (timeDiff < 100) {
                        requestCallScreeningRoleResult?.success(3)
                    } else {
                        requestCallScreeningRoleResult?.success(0)
                    }
                }
                requestCallScreeningRoleResult = null
            } else {
                // Returning false lets other registered listeners handle request codes that are
                // not this plugin's.
                return@ActivityResultListener false
            }
            // Returning true marks the result as consumed by this plugin.
            true
        }
}
