package com.lanvino.common.controller.phone

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.sdkwrapper.ICallManagerObserver
import com.lanvino.common.sdkwrapper.SipStackManager
import io.reactivex.Observable

/**
 * For each call that connected, once it ends: whether it proved of good quality. A call proves it by staying
 * connected for [PROVEN_DURATION_MS] and ending with a normal hang-up (200); a call dropped or cut short does not.
 */
class GoodCallQualityProvenObservable(stackManagerObservable: Observable<SipStackManager>) {
    enum class CallQuality { Proven, NotProven }

    val observable: Observable<CallQuality> = stackManagerObservable.switchMap { stack ->
        Observable.create<CallQuality> { emitter ->
            val observer = object : ICallManagerObserver {
                override fun onCallListChanged(callId: Int, type: ICallManagerObserver.ECallListChangeType) {
                    val call = stack.callManager.getCall(callId)
                    if (type != ICallManagerObserver.ECallListChangeType.Removed || call == null || call.connectTime == 0L) return
                    val proven = call.endCode == 200 && System.currentTimeMillis() - call.connectTime >= PROVEN_DURATION_MS
                    emitter.onNext(if (proven) CallQuality.Proven else CallQuality.NotProven)
                }

                override fun onCallStatisticsUpdated(callId: Int, conversationStatistics: Conversation.ConversationStatistics?) {}
                override fun onMediaStatusUpdated(callId: Int, type: ICallManagerObserver.EMediaType) {}
            }
            stack.callManager.attachWeakObserver(observer)
            emitter.setCancellable { stack.callManager.detachObserver(observer) }
        }
    }

    companion object {
        const val PROVEN_DURATION_MS = 30_000L
    }
}
