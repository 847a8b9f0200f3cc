package com.lanvino.common.controller.license

import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log

/**
 * The licence check. The app is licensed only once the licence server has confirmed a licence; there is no key and
 * nothing here grants one. The check with the server runs from onStackManagerInitialized(SipStackManager), which
 * comes with the SIP stack manager; with no licence server here the answer is a refusal, so isLicensed stays false.
 */
class LicenseController {
    @Volatile
    var isLicensed: Boolean = false
        private set

    /** Asks the licence server; there is none here, so the answer is a refusal and isLicensed stays false. */
    @Suppress("UNUSED_PARAMETER")
    fun onStackManagerInitialized(stackManager: SipStackManager) {
        Log.w(TAG, "No licence server: the app is not licensed")
    }

    companion object {
        private const val TAG = "LicenseController"
    }
}
