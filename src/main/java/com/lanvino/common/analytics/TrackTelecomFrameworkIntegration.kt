/*
 * Keeps two analytics user properties in step with the telecom integration settings and sends
 * usage events. Two boolean setting flows are combined, and any emission from either re-evaluates
 * the platform level, the feature flag and both settings. That work happens inside the combine
 * block, which runs on Dispatchers.Default and is collected only for its side effects in the given
 * scope.
 */
package com.lanvino.common.analytics

import android.os.Build
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class TrackTelecomFrameworkIntegration(scope: CoroutineScope, settings: Settings) {
    private val telecomFrameworkIntegrationEnabledStateFlow = BoolSettingStateFlow(scope, settings, ESetting.TelecomFrameworkIntegrationEnabled)
    private val telecomNativeDialerIntegrationStateFlow = BoolSettingStateFlow(scope, settings, ESetting.TelecomNativeDialerIntegration)

    init {
        scope.launch {
            // FeatureTelecomFrameworkIntegration is read with getBool at each emission rather than
            // observed, so changing it alone does not refresh the properties.
            combine(telecomFrameworkIntegrationEnabledStateFlow.stateFlow,
                telecomNativeDialerIntegrationStateFlow.stateFlow) { telecomFrameworkIntegrationEnabled: Boolean, telecomNativeDialerIntegration: Boolean  ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && settings.getBool(ESetting.FeatureTelecomFrameworkIntegration)
                        && telecomFrameworkIntegrationEnabled) {
                        Analytics.setUserProperty("telecom_integration", "true")
                        // Sent on every emission while integration is on, including when only the
                        // native dialer setting changes.
                        Analytics.send("uses_telecom_framework")
                        if (telecomNativeDialerIntegration) {
                            Analytics.setUserProperty("telecom_native_dialer", "true")
                            Analytics.send("uses_telecom_native_dialer")
                        } else {
                            Analytics.setUserProperty("telecom_native_dialer", "false")
                        }
                    }
                    else {
                        // Below Android O, with the feature flag off or with integration disabled,
                        // the native dialer property is forced to false whatever its own setting.
                        Analytics.setUserProperty("telecom_integration", "false")
                        Analytics.setUserProperty("telecom_native_dialer", "false")
                    }
                }.flowOn(Dispatchers.Default).collect()
        }
    }

    fun ensureStarted() {
        // Call constructor to force lazy initialization
    }
}
