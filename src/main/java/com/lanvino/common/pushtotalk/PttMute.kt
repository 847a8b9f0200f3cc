package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The user's mute of what PTT peers say (and of the PTT tones); the setting PttMuteAllowed
 * tells whether the PTT screen offers it. */
class PttMute(private val settings: Settings) {
    private val muted = MutableStateFlow(false)

    val isMutedStateFlow: StateFlow<Boolean> = muted

    val isMuted: Boolean
        get() = muted.value

    val isAllowed: Boolean
        get() = settings.getBool(ESetting.PttMuteAllowed)

    fun toggle() {
        muted.value = !muted.value
    }

    fun unmute() {
        muted.value = false
    }
}
