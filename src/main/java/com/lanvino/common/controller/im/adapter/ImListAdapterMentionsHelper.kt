package com.lanvino.common.controller.im.adapter

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * Mentions in room messages: "@name" of a buddy (by its shown name, or its address's user part) is coloured and
 * taps on it go to the buddy. Other text, and messages outside rooms, stay as they are.
 */
class ImListAdapterMentionsHelper(private val xmppBuddies: XmppBuddies) {
    fun processMentions(text: String, spanForeColor: Int, isChatRoom: Boolean, onBuddy: (XmppBuddy) -> Unit, isIncoming: Boolean): CharSequence {
        if (!isChatRoom || '@' !in text) return text
        val result = SpannableString(text)
        val buddies = xmppBuddies.allBuddies
        Regex("@([\\w.\\-]+(?: [\\w.\\-]+)?)").findAll(text).forEach { match ->
            val named = match.groupValues[1]
            val buddy = buddies.firstOrNull { it.formattedNames.nameForDisplay.equals(named, true) }
                ?: buddies.firstOrNull { it.key.jid.rawValue.substringBefore('@').equals(named.substringBefore(' '), true) }
                ?: return@forEach
            val end = match.range.first + 1 + if (buddy.formattedNames.nameForDisplay.equals(named, true)) named.length else named.substringBefore(' ').length
            result.setSpan(ForegroundColorSpan(spanForeColor), match.range.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onBuddy(buddy)
            }, match.range.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }
}
