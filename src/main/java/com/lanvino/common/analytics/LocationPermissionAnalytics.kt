/*
 * Sets the location user property from the permission checker; fine location is checked first, so
 * allowed_precise wins when both permissions are granted.
 */
package com.lanvino.common.analytics

import com.lanvino.common.modules.BriaGraph

fun sendLocationPermissionAnalytics() {
    val permissionChecker = BriaGraph.permissionChecker
    Analytics.setUserProperty(
        "location",
        when {
            permissionChecker.accessFineLocation -> "allowed_precise"
            permissionChecker.accessCoarseLocation -> "allowed"
            else -> "not_allowed"
        }
    )
}
