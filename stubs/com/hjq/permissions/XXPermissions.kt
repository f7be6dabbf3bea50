// Stand-in for the XXPermissions request helper (com.hjq.permissions.XXPermissions). It answers from the
// platform's current grants (ContextCompat.checkSelfPermission; all-files access also from
// Environment.isExternalStorageManager) without showing a system prompt. A denied special permission
// (all-files access), which no prompt can grant, is reported as doNotAskAgain.
package com.hjq.permissions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class XXPermissions private constructor(private val context: Context) {
    private val requested = LinkedHashSet<String>()

    companion object {
        @JvmStatic
        fun with(fragment: Fragment): XXPermissions = XXPermissions(fragment.requireContext())

        private fun isGranted(context: Context, permission: String): Boolean {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true
            if (permission != Permission.MANAGE_EXTERNAL_STORAGE || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            return try {
                Environment.isExternalStorageManager()
            } catch (e: RuntimeException) {
                false
            }
        }

        @JvmStatic
        fun startPermissionActivity(activity: Activity, permissions: List<String>) {
            val allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)
            val action = if (allFiles) {
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
            } else {
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            }
            val intent = Intent(action).setData(Uri.parse("package:" + activity.packageName))
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    fun permission(vararg permissions: String): XXPermissions {
        requested.addAll(permissions)
        return this
    }

    fun permission(permissions: List<String>): XXPermissions {
        requested.addAll(permissions)
        return this
    }

    /**
     * Both callbacks run before request returns: onGranted first, then onDenied when any
     * permission is missing. The library instead shows the system dialog for missing permissions
     * and calls back after the user answers.
     */
    fun request(callback: OnPermissionCallback) {
        val all = requested.toList()
        val granted = all.filter { isGranted(context, it) }
        val denied = all - granted.toSet()
        if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
        if (denied.isNotEmpty()) callback.onDenied(denied, denied.contains(Permission.MANAGE_EXTERNAL_STORAGE))
    }
}
