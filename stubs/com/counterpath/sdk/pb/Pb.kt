// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk.pb

// The SDK's message and event types, as plain classes with the accessors the app uses (VccsConference is Java:
// the app calls both its getters and its property forms).

object Mwi {
    /** type 0 is voice mail. */
    class MessageWaitingItem {
        var type = 0
        var newMessageCount = 0
        var oldMessageCount = 0
    }

    object MwiEvents {
        class NewMWISubscriptionEvent {
            override fun toString() = "NewMWISubscriptionEvent"
        }

        data class MWISubscriptionStateChangedEvent(val subscriptionState: Int) {
            companion object {
                const val STATE_ACTIVE = 1420
                const val STATE_TERMINATED = 1430
            }
        }

        class IncomingMWIStatusEvent {
            var hasMessages = false
            val itemsList: MutableList<MessageWaitingItem> = ArrayList()
            fun addItems(item: MessageWaitingItem) { itemsList.add(item) }
        }

        class MWISubscriptionEndedEvent {
            override fun toString() = "MWISubscriptionEndedEvent"
        }
    }
}

object PushToTalk {
    /** identityType 0 is a SIP address, 1 an XMPP JID. [nano] is the raw message that addRecipient takes. */
    class PttIdentity(val nano: Nano) {
        constructor(identityType: Int, userName: String, displayName: String) : this(Nano(identityType, userName, displayName))

        val identityType: Int get() = nano.identityType
        val userName: String get() = nano.userName
        val displayName: String get() = nano.displayName

        class Nano(@JvmField var identityType: Int = 0, @JvmField var userName: String = "", @JvmField var displayName: String = "") {
            override fun toString() = "PttIdentity($identityType, $userName, $displayName)"
        }
    }

    /** States: 0 idle, 1 initiated, 2 active, 3 talking, 4 ending. */
    object PushToTalkEvents {
        class PttIncomingCallEvent(val nano: Nano) {
            val callerIdentity: PttIdentity get() = PttIdentity(nano.callerIdentity)
            val channelId: String get() = nano.channelId
            val currentState: Int get() = nano.currentState

            class Nano(@JvmField val channelId: String, @JvmField val callerIdentity: PttIdentity.Nano, @JvmField val currentState: Int)

            override fun toString() = "PttIncomingCallEvent(${nano.channelId}, ${nano.callerIdentity}, ${nano.currentState})"
        }

        data class PttSessionStateChangedEvent(
            val currentState: Int, val previousState: Int, val connectedCalls: Int, val totalCalls: Int, val channelId: String
        )

        /** errorCode: 1 setup timeout, 2 connection timeout, 3 call override, 4 channel override, 5 offer response timeout. */
        data class PttSessionErrorEvent(val errorCode: Int, val channelId: String)

        data class PttQueryEndpointsResponseEvent(val endpoints: List<String>)
    }
}

object Remotesync {
    class ClientDeviceInfo {
        var clientDeviceHash: String? = null
        var clientDeviceName: String? = null
        var clientDevicePlatform: String? = null
    }

    /** One synced item. serverId and revision are the server's (0 before the first sync). */
    data class RemoteSyncItem(
        var serverId: Long = 0,
        var revision: Long = 0,
        var clientId: String = "",
        var account: String = "",
        var itemType: Int = CALLHISTORY,
        var state: Int = 0,
        var itemRead: Boolean = false,
        var itemDeleted: Boolean = false,
        var callDuration: Int = 0,
        var clientCreatedTime: Long = 0,
        var deliveryTimestamp: Long = 0,
        var readTimestamp: Long = 0,
        var remoteAddress: String = "",
        var displayName: String = "",
        var conversationId: String = "",
        /** An instant message's text. */
        var content: String = ""
    ) {
        companion object {
            const val IM = 1
            const val CALLHISTORY = 3
        }
    }

    /** [item] as the server holds it; [preexists] when another client had synced the same item before. */
    data class SyncItemResult(val item: RemoteSyncItem, val preexists: Boolean)

    object RemoteSyncEvents {
        data class ConnectionStateEvent(val previousState: Int, val currentState: Int) {
            companion object {
                const val DISCONNECTED = 0
                const val CONNECTING = 1
                const val CONNECTED = 2
                const val FAILED = 3
            }
        }

        /** Server time minus client time, in ms. */
        data class TimestampDeltaEvent(val timestampDelta: Long)
        data class SetAccountsEvent(val requestID: Long, val accounts: List<String>)
        data class SyncItemsCompleteEvent(val requestID: Long, val revision: Long, val results: List<SyncItemResult>)
        data class FetchRangeCompleteEvent(val requestID: Long, val account: String, val items: List<RemoteSyncItem>)
        data class FetchConversationsCompleteEvent(val requestID: Long)
        data class UpdateItemCompleteEvent(val requestID: Long, val item: RemoteSyncItem)
        data class UpdateItemsCompleteEvent(
            val requestID: Long, val revision: Long, val accounts: List<String>, val itemTypes: List<Int>,
            val serverIds: List<Long>, val isRead: Boolean, val isDeleted: Boolean
        )
        data class ConversationUpdatedEvent(
            val requestID: Long, val revision: Long, val account: String, val conversationID: String,
            val highestClientCreatedTime: Long, val setItemsRead: Boolean, val setItemsDeleted: Boolean
        )
        data class NotificationUpdateEvent(val revision: Long, val items: List<RemoteSyncItem>)
        data class ItemsUpdatedEvent(
            val revision: Long, val accounts: List<String>, val itemTypes: List<Int>, val serverIds: List<Long>,
            val isRead: Boolean, val isDeleted: Boolean
        )
        data class MessageCountEvent(val requestID: Long)
        data class OnErrorEvent(val requestID: Long, val errorCode: Int, val errorMessage: String)
    }
}

class WebSocketSettings {
    var webSocketURL: String? = null
    var isLogJSONPayload = false
}

object Conversation {
    class ConversationStatistics(val audioChannelsList: List<AudioStatistics>) {
        class AudioStatistics(val nano: Nano) {
            val streamDataCounters: StreamDataCounters get() = nano.streamDataCounters

            class Nano(@JvmField val streamDataCounters: StreamDataCounters)
        }

        data class StreamDataCounters(val packetsReceived: Long, val packetsSent: Long)
    }
}

object Xmpproster {
    /** subscription: 0 none, 1 to, 2 from, 3 both. */
    data class RosterItem(val address: String, val displayName: String, val subscription: Int, val groups: List<String>)

    object XmppRosterEvents {
        data class XmppRosterUpdateEvent(val fullUpdate: Boolean, val items: List<RosterItem>, val removed: List<String>)
        data class XmppRosterSubscriptionRequestEvent(val address: String, val message: String)
        /** status: one of XmppAccount.PRESENCE_*. */
        data class XmppRosterPresenceEvent(val address: String, val status: Int, val statusText: String)
        data class XmppRosterErrorEvent(val errorText: String)
    }
}

object Xmppvcard {
    object XmppVCardEvents {
        data class VCardFetchedEvent(
            val jid: String, val formattedName: String, val nickname: String, val softphone: String = "", val phones: List<String> = emptyList(),
            /** The picture, as image file bytes. */
            val photo: ByteArray? = null
        )
    }
}
