/*
 * Exposes the Sms boolean setting as a StateFlow kept by scope, so collectors see its current
 * value and each later change.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** SMS conversations, on while the Sms setting is. */
class Sms(scope: CoroutineScope, settings: Settings) {
    /**
     * Built once at construction; every call to isEnabledStateFlow returns this same flow.
     */
    private val enabled = BoolSettingStateFlow(scope, settings, ESetting.Sms).stateFlow

    fun isEnabledStateFlow(): StateFlow<Boolean> = enabled
}
