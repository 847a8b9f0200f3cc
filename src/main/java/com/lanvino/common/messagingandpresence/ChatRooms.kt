package com.lanvino.common.messagingandpresence

import kotlinx.coroutines.flow.StateFlow

/** Chat rooms go with instant messages: on while messaging and presence is. */
class ChatRooms(messagingAndPresence: MessagingAndPresence) {
    val areEnabledStateFlow: StateFlow<Boolean> = messagingAndPresence.isEnabledStateFlow
}
