/*
 * Reports why the app's previous process ended, on Android R and later. It takes the newest
 * ApplicationExitInfo and turns its reason code into the REASON_ constant name by reflection,
 * falling back to the number. It appends the description, truncates the text to 100 characters and
 * sends it as process_exit_reason.
 */
package com.lanvino.common.analytics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build

import com.lanvino.common.kotlin.catch_
import com.lanvino.common.util.Log
import com.lanvino.common.util.StringUtils

fun reportHistoricalProcessExitReasons(activityManager: ActivityManager) = catch_ {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A null package means this app's own package, pid 0 means any process, and 1 limits the
        // list to the newest record.
        val lastExitInfo = activityManager.getHistoricalProcessExitReasons(
            null,
            0,
            1
        ).firstOrNull()
        if (lastExitInfo == null) {
            Log.d("HistoricalProcessExitReason", "No exit reason available.")
            return@catch_
        }
        val result = StringUtils.truncateToLength(
            "${decodeReason(lastExitInfo.reason)} ${lastExitInfo.description}",
            100
        ).orEmpty()
        Log.d("HistoricalProcessExitReason", result)
        Analytics.send("process_exit_reason", "item_id", result)
    }
}

// Maps a reason code to the name of the matching ApplicationExitInfo.REASON_* constant
private fun decodeReason(value: Int): String =
    ApplicationExitInfo::class.java.declaredFields
        .filter { it.name.startsWith("REASON_") }
        .find { it.getInt(null) == value }
        ?.name
        ?: value.toString()
