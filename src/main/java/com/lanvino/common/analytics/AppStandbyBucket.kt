/*
 * Sends the app's standby bucket number as a string under kind in an app_standby_bucket event;
 * below Android P nothing is sent.
 */
package com.lanvino.common.analytics

import android.app.usage.UsageStatsManager
import android.os.Build
import android.os.Bundle

fun sendAppStandbyBucket(usageStatsManager: UsageStatsManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val bundle = Bundle().apply {
            putString("kind", usageStatsManager.appStandbyBucket.toString())
        }
        Analytics.send("app_standby_bucket", bundle)
    }
}
