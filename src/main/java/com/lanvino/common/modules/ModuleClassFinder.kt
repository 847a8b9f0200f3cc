package com.lanvino.common.modules

import android.app.Activity
import android.app.Service

/**
 * The app module's classes that common code starts or compares with: the Application registers them at start-up
 * (common code cannot name them). Java reads [instance], Kotlin [getInstance].
 */
class ModuleClassFinder(
    val mainActivityClass: Class<out Activity>,
    val callActivityClass: Class<out Activity>,
    val wizardActivityClass: Class<out Activity>,
    /** The VoIP service, which the notifications' actions are sent to. */
    val serviceClass: Class<out Service>,
) {
    companion object {
        @JvmField
        var instance: ModuleClassFinder? = null

        @JvmStatic
        fun getInstance(): ModuleClassFinder = instance!!
    }
}
