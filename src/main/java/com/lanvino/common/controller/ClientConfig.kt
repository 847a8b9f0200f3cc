package com.lanvino.common.controller

import android.content.Context
import android.content.pm.ApplicationInfo

/** How this client runs: a debuggable build, or developer mode switched on from the About screen, counts as debug mode. */
class ClientConfig(context: Context) {
    var isDebugMode: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        private set

    /** Developer mode, for the rest of this run. */
    fun allowDevMode() {
        isDebugMode = true
    }
}
