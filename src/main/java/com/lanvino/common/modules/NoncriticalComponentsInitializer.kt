package com.lanvino.common.modules

import android.app.Application
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.util.Log

/** Starts, once the SIP stack is up, the components the app can do without at first (in parallel, off the caller). */
object NoncriticalComponentsInitializer {
    fun initialize(application: Application, sipPhone: SipPhoneAndroid) {
        Log.d("NoncriticalComponentsInitializer", "SIP stack is up, starting the rest")
        ControllerAndSipStackInitializer.initInParallel()
        BriaGraph.briaShortcutManager.start()
    }
}
