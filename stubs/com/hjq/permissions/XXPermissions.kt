/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves: a small
 * working replacement with the members the app calls. It asks the platform: checkSelfPermission (the
 * overlay through Settings.canDrawOverlays), the rationale flag, and the platform's permission request,
 * made from a headless fragment, whose real answer reaches the OnPermissionCallback.
 */
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings

interface OnPermissionCallback {
    /** [permissions] were granted; [all] is false when they are only a part of those asked for. */
    fun onGranted(permissions: List<String>, all: Boolean)

    /** None was granted; [never] when the system no longer asks for one of [permissions]. */
    fun onDenied(permissions: List<String>, never: Boolean)
}

class XXPermissions private constructor(private val activity: Activity) {
    private var permissions: List<String> = emptyList()

    fun permission(permissions: List<String>): XXPermissions = apply { this.permissions = permissions }

    fun request(callback: OnPermissionCallback) {
        @Suppress("DEPRECATION")
        activity.fragmentManager.beginTransaction().add(RequestFragment(permissions, callback), null)
            .commitAllowingStateLoss()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = XXPermissions(activity)

        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean =
            if (permission == Manifest.permission.SYSTEM_ALERT_WINDOW) Settings.canDrawOverlays(context)
            else context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun isGranted(context: Context, permissions: List<String>): Boolean = permissions.all { isGranted(context, it) }

        /** True when one of [permissions] is denied and the system has no rationale to show for it. */
        @JvmStatic
        fun isDoNotAskAgainPermissions(activity: Activity, permissions: List<String>): Boolean =
            permissions.any { !isGranted(activity, it) && !activity.shouldShowRequestPermissionRationale(it) }
    }

    /** Asks the platform once it is added, then removes itself and answers the callback. */
    @Suppress("DEPRECATION")
    class RequestFragment(
        private val permissions: List<String>,
        private val callback: OnPermissionCallback
    ) : Fragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions.toTypedArray(), 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, names: Array<String>, results: IntArray) {
            val activity = activity
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            val granted = permissions.filter { results.getOrNull(names.indexOf(it)) == PackageManager.PERMISSION_GRANTED }
            // Only one callback fires here: a partial grant reaches onGranted alone, and a full
            // denial gives onDenied every asked permission. XXPermissions also calls onDenied on a
            // partial grant, with only the denied ones.
            if (granted.isEmpty()) {
                callback.onDenied(permissions, isDoNotAskAgainPermissions(activity, permissions))
            } else {
                callback.onGranted(granted, granted.size == permissions.size)
            }
        }
    }
}
