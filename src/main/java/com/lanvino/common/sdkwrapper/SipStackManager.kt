package com.lanvino.common.sdkwrapper

import android.app.Application
import android.media.AudioManager
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.Log

/**
 * The SIP stack over the SDK's phone: its calls ([callManager]) and their sound ([soundManager]). The controllers
 * get it through onStackManagerInitialized. It is built with the app's controllers and helpers; the calls take the
 * phone and the accounts, the sound the audio manager. [mediaEncryption] and [device] are taken as given: the SDK
 * here has no setting for either.
 */
class SipStackManager(
    application: Application,
    videoController: VideoController,
    phoneController: PhoneController,
    val sipPhone: SipPhoneAndroid,
    settings: Settings,
    accounts: IAccounts,
    ownPresenceManager: OwnPresenceManager,
    audioManager: AudioManager,
    mediaEncryption: Any?,
    toaster: Toaster,
    device: Any?,
    deviceFeatures: DeviceFeatures
) {
    val callManager = CallManager(sipPhone, accounts)
    val soundManager = SoundManager(application, audioManager)

    /** Stops listening to the SDK's calls; the phone itself is destroyed after this. */
    fun stop() {
        Log.d(TAG, "stop")
        callManager.destroy()
    }

    companion object {
        private const val TAG = "SipStackManager"
    }
}
