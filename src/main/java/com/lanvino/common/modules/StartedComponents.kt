package com.lanvino.common.modules

/*
 * Parts the parallel start (ControllerAndSipStackInitializer.initInParallel) starts. Nothing else calls them and the
 * SDK here offers no call for them, so each is only its start.
 */

/** The SNS HTTP API. */
class SnsHttpApi {
    fun ensureStarted() = Unit
}

/** Hands the SDK the permissions the app holds. */
class LetSdkKnowOfPermissions {
    fun ensureStarted() = Unit
}

/** Adds the device's GPS position to calls as a SIP header (setting FeatureAddGpsSipHeader). */
class AddGpsSipHeader {
    fun ensureStarted() = Unit
}
