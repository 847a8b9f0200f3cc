package com.lanvino.common.sdkwrapper

import android.app.Application
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.core.Settings

/** Creates and destroys the SDK's phone. */
object SipPhoneAndroidManager {

    /** The phone takes no configuration from the settings here; accounts bring their own. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(application: Application, settings: Settings): SipPhoneAndroid = SipPhoneAndroid(application)

    /** Unregisters every account of the phone and stops its event thread. */
    @JvmStatic
    fun destroy(phone: SipPhoneAndroid) = phone.destroy()
}
