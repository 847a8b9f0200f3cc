package com.lanvino.common.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether the app holds a permission now. */
class PermissionChecker(private val context: Context) {

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    val readPhoneState: Boolean get() = isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
    val recordAudio: Boolean get() = isPermissionGranted(Manifest.permission.RECORD_AUDIO)
    val accessFineLocation: Boolean get() = isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    val accessCoarseLocation: Boolean get() = isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    val specialPermissions = SpecialPermissions()

    /** Permissions the user grants in the system settings rather than in a request dialog. */
    inner class SpecialPermissions {
        fun canDrawOverlays(): Boolean = android.provider.Settings.canDrawOverlays(context)
    }
}
