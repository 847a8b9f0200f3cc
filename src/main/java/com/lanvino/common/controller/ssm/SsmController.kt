package com.lanvino.common.controller.ssm

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Simplified service messages: the service's announcements to the user, on while the brand's feature is. The
 * drawer badge shows while the latest announcement is unread; [ssmUpdatedSignalStateFlow] signals each change of it.
 */
class SsmController(scope: CoroutineScope, private val settings: Settings) {
    val enabledStateFlow: StateFlow<Boolean> =
        BoolSettingStateFlow(scope, settings, ESetting.FeatureSimplifiedServiceMessages).stateFlow

    private val updated = MutableStateFlow<Any>(GenericSignal)
    val ssmUpdatedSignalStateFlow: StateFlow<Any> = updated

    var isAnnouncementRead = true
        set(value) {
            field = value
            updated.value = Any()
        }

    fun areSimplifiedServiceMessagesEnabled() = settings.getBool(ESetting.FeatureSimplifiedServiceMessages)
}
