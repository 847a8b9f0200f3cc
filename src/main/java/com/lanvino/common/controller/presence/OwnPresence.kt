package com.lanvino.common.controller.presence

/** The user's own presence: the status chosen and the note as typed. */
data class OwnPresence(val status: EPresenceStatus, val realPresenceNote: String) {
    val isStatusOffline: Boolean
        get() = status == EPresenceStatus.Offline || status == EPresenceStatus.AppearOffline
}
