/*
 * Reports whether instant messaging and presence are on, from the boolean setting ImPresence: as a
 * StateFlow that follows changes while scope runs, and as a one-off read.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.BoolSettingStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Instant messages and presence, on while the ImPresence setting is. */
class MessagingAndPresence(scope: CoroutineScope, private val settings: Settings) {
    val isEnabledStateFlow: StateFlow<Boolean> = BoolSettingStateFlow(scope, settings, ESetting.ImPresence).stateFlow

    /**
     * Reads the setting afresh on each access instead of the flow's current value.
     */
    val isIMEnabled: Boolean
        get() = settings.getBool(ESetting.ImPresence)
}
