package com.lanvino.common.controller.presence

import android.content.Context

/** What a buddy publishes: its status and note. */
data class BuddyPresence(val status: EPresenceStatus, val note: String) {
    /** The note, or the status's name when the note is blank. */
    fun getPresenceNote(context: Context): String? = note.ifBlank { status.getString(context) }
}
