package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Group chats (XMPP rooms among buddies) go with instant messages. */
class GroupChat(private val settings: Settings) {
    val isEnabled: Boolean get() = settings.getBool(ESetting.ImPresence)
}
