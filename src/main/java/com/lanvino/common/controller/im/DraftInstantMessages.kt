package com.lanvino.common.controller.im

import android.text.Editable
import java.util.concurrent.ConcurrentHashMap

/** The unsent text of each conversation, while the app runs. */
class DraftInstantMessages {
    private val drafts = ConcurrentHashMap<ConversationId, Editable>()

    fun retrieve(conversationId: ConversationId): Editable? = drafts[conversationId]

    /** Null or blank text drops the draft. */
    fun store(conversationId: ConversationId, text: Editable?) {
        if (text.isNullOrBlank()) drafts.remove(conversationId) else drafts[conversationId] = text
    }
}
