/*
 * Puts the entities of two stores behind one sealed type, so that a one-on-one conversation and a
 * chat room, and their messages, can be handled alike. Each id is tagged with its store, because
 * the same number can name one row in each store. Every getter reads the wrapped entity each time
 * it is called, so later edits to the entity show through.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** A conversation of either store: one-on-one (IM database) or a chat room (chat repository). */
sealed class Conversation {
    abstract val id: ConversationId
    abstract val lastModified: Long

    class OneOnOne(val entity: ImConversationData) : Conversation() {
        /**
         * Builds a new id object on each read; it compares by value, so it still works as a map
         * key.
         */
        override val id get() = ConversationId.OneOnOneId(entity.id)
        override val lastModified get() = entity.modTime
    }

    class ChatRoom(val entity: com.lanvino.common.controller.im.roomdb.entities.ChatRoom) : Conversation() {
        override val id get() = ConversationId.ChatRoomId(entity.id)
        override val lastModified get() = entity.modTime
    }
}

/**
 * These are data classes, so OneOnOneId(5) equals another OneOnOneId(5) but never ChatRoomId(5).
 */
sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
    data class ChatRoomId(val id: Long) : ConversationId()
}

/**
 * This is a type of its own, so a message id cannot be passed where a conversation id is wanted.
 */
sealed class ConversationMessageId {
    data class OneOnOneId(val id: Long) : ConversationMessageId()
    data class ChatRoomId(val id: Long) : ConversationMessageId()
}

/** A message of either store. A file share is a message whose text is a cp-file-share:// link. */
sealed class ConversationMessage {
    abstract val id: ConversationMessageId
    abstract val text: String
    /** The message's local file (sent, received or downloaded); null when none. */
    abstract val fileInfo: FileInfo?

    val isCpFileShare: Boolean get() = text.startsWith(CP_FILE_SHARE_SCHEME)

    class OneOnOne(val entity: InstantMessageData) : ConversationMessage() {
        override val id get() = ConversationMessageId.OneOnOneId(entity.id)
        override val text: String get() = entity.message
        // FileInfo.from gives null for a blank path, a ContentUri when the path holds "://", and a
        // FilePath otherwise.
        override val fileInfo get() = FileInfo.from(entity.filePath)
    }

    class ChatRoom(val entity: Message) : ConversationMessage() {
        override val id get() = ConversationMessageId.ChatRoomId(entity.id)
        override val text get() = entity.text
        override val fileInfo get() = FileInfo.from(entity.filePath)
    }

    companion object {
        const val CP_FILE_SHARE_SCHEME = "cp-file-share://"
    }
}
