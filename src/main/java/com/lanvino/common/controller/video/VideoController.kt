package com.lanvino.common.controller.video

import com.lanvino.common.sdkwrapper.ICallManagerObserver
import com.lanvino.common.sdkwrapper.SipStackManager
import com.counterpath.sdk.pb.Conversation

/** The video of the calls placed as video calls: whether each sends local video. */
class VideoController {
    /** One video call's video; [sendLocalVideo] while the camera's picture goes out. */
    class VideoData(@Volatile var sendLocalVideo: Boolean)

    private val videoData = HashMap<Int, VideoData>()
    private var stackManager: SipStackManager? = null

    private val callManagerObserver = object : ICallManagerObserver {
        override fun onCallListChanged(callId: Int, type: ICallManagerObserver.ECallListChangeType) {
            val call = stackManager?.callManager?.getCall(callId) ?: return
            synchronized(videoData) {
                when (type) {
                    ICallManagerObserver.ECallListChangeType.Added -> if (call.isVideoCall) videoData[callId] = VideoData(true)
                    ICallManagerObserver.ECallListChangeType.Removed -> videoData.remove(callId)
                    ICallManagerObserver.ECallListChangeType.Updated -> {}
                }
            }
        }

        override fun onCallStatisticsUpdated(callId: Int, conversationStatistics: Conversation.ConversationStatistics?) {}
        override fun onMediaStatusUpdated(callId: Int, type: ICallManagerObserver.EMediaType) {}
    }

    /** The call's video, or null when it is no video call. */
    fun getVideoData(callId: Int): VideoData? = synchronized(videoData) { videoData[callId] }

    fun onStackManagerInitialized(stackManager: SipStackManager) {
        this.stackManager = stackManager
        stackManager.callManager.attachWeakObserver(callManagerObserver)
    }
}
