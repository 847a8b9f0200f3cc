package com.lanvino.common.controller.license

/**
 * The licence check. The app is licensed only once the licence server has confirmed a licence; there is no key and
 * nothing here grants one. The check with the server runs from onStackManagerInitialized(SipStackManager), which
 * comes with the SIP stack manager; with no licence server here the answer is a refusal, so isLicensed stays false.
 */
class LicenseController {
    @Volatile
    var isLicensed: Boolean = false
        private set
}
