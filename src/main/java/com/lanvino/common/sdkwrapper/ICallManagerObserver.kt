package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.pb.Conversation

/** Hears of the calls that the CallManager keeps, on the SDK's thread. */
interface ICallManagerObserver {
    enum class ECallListChangeType { Added, Updated, Removed }

    enum class EMediaType { Audio }

    /** The answer to CallManager.updateCallStatistics; null when the call is gone. */
    fun onCallStatisticsUpdated(callId: Int, conversationStatistics: Conversation.ConversationStatistics?)

    /** A call was added (its first event), changed, or removed (it ended). */
    fun onCallListChanged(callId: Int, type: ECallListChangeType)

    /** The call's media changed (Audio: its microphone was muted or unmuted). */
    fun onMediaStatusUpdated(callId: Int, type: EMediaType)
}
