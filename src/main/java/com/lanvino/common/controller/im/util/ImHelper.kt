package com.lanvino.common.controller.im.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

/** Text rules of messages. */
object ImHelper {
    private val roomInvite = Regex("^xmpp:([^?\\s]+@[^?\\s]+)\\?join(?:;name=(.*))?$")

    /** A message told locally (someone joined, left, ...) shows in italics. */
    fun formatLocalMessage(context: Context, text: String): CharSequence =
        SpannableString(text).apply { setSpan(StyleSpan(Typeface.ITALIC), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /** An invitation to a room, "xmpp:<room JID>?join[;name=<name>]"; its JID and name (the JID's user part when unnamed). */
    fun parseRoomInvite(text: String): Pair<String, String>? {
        val match = roomInvite.matchEntire(text.trim()) ?: return null
        val jid = match.groupValues[1]
        return jid to match.groupValues[2].ifEmpty { jid.substringBefore('@') }
    }
}
