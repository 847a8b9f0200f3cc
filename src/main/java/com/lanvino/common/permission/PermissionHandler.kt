package com.lanvino.common.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.observers.IPermissionObserver
import com.lanvino.common.util.SyncObservableDelegate

/** Permission checks, and the user's answers to earlier requests. */
object PermissionHandler {
    private const val PREFERENCES = "permission_answers"
    private val observers = SyncObservableDelegate<IPermissionObserver>()

    /** The activity in front, which asks for permissions (held weakly). */
    @JvmStatic
    fun attachObserver(observer: IPermissionObserver) = observers.attachWeakObserver(observer)

    @JvmStatic
    fun detachObserver(observer: IPermissionObserver) = observers.detachObserver(observer)

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Those of [permissions] not held yet. */
    @JvmStatic
    fun checkMultiplePermissions(activity: Activity, permissions: Set<String>): Set<String> =
        permissions.filterTo(LinkedHashSet()) { !checkPermission(activity, it) }

    /**
     * Notes the user's last answer for [permission]. No setting holds these answers, so they are kept in the app's
     * own preferences; [settings] is not written.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun savePermissionSetting(context: Context, permission: String, denied: Boolean, settings: Settings) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(permission, denied).apply()
    }

    /**
     * True when the user denied [permission] and ticked "never ask again": it was denied before, is still not held,
     * and the system no longer wants a rationale shown (it would not show its dialog either).
     */
    @JvmStatic
    fun isPermissionNeverAskChecked(activity: Activity, permission: String): Boolean =
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(permission, false)
                && !checkPermission(activity, permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
