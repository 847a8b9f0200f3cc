package com.lanvino.common.controller.phone

import com.counterpath.sdk.pb.Conversation
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.ICallManagerObserver
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The media quality of the connected calls, while someone listens: each second the calls' statistics are asked for,
 * and a call's quality is the share of the audio packets it should have received since the last sample (one each
 * 20 ms) that it did receive. A held call has no media: it is not sampled, and its next sample starts afresh.
 */
object CallQualityObservable {
    enum class Quality { Good, Poor, Bad }

    data class CallQuality(val callId: Int, val quality: Quality)

    private const val PACKETS_PER_SECOND = 50

    private val flowable: Flowable<CallQuality> = SipStackManagerInstanceObservable.getObservable().switchMap { stack ->
        val calls = stack.callManager
        Observable.create<CallQuality> { source ->
            val emitter = source.serialize()
            val samples = HashMap<Int, Pair<Long, Long>>()
            val observer = object : ICallManagerObserver {
                override fun onCallStatisticsUpdated(callId: Int, conversationStatistics: Conversation.ConversationStatistics?) {
                    val received = conversationStatistics?.audioChannelsList?.firstOrNull()?.streamDataCounters?.packetsReceived ?: return
                    val now = System.currentTimeMillis()
                    val (since, before) = synchronized(samples) { samples.put(callId, now to received) } ?: return
                    val expected = (now - since) * PACKETS_PER_SECOND / 1000.0
                    if (expected <= 0) return
                    val share = (received - before) / expected
                    emitter.onNext(CallQuality(callId, if (share >= 0.9) Quality.Good else if (share >= 0.5) Quality.Poor else Quality.Bad))
                }

                override fun onCallListChanged(callId: Int, type: ICallManagerObserver.ECallListChangeType) {
                    if (type == ICallManagerObserver.ECallListChangeType.Removed) synchronized(samples) { samples.remove(callId) }
                }
                override fun onMediaStatusUpdated(callId: Int, type: ICallManagerObserver.EMediaType) {}
            }
            calls.attachWeakObserver(observer)
            val polling = Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.computation()).subscribe {
                calls.calls.filter { it.callState == ECallStates.STATE_CONFIRMED }.forEach { call ->
                    if (call.onHold || call.remoteHold) synchronized(samples) { samples.remove(call.callId) }
                    else calls.updateCallStatistics(call.callId)
                }
            }
            emitter.setCancellable {
                polling.dispose()
                calls.detachObserver(observer)
            }
        }
    }.toFlowable(BackpressureStrategy.BUFFER).share()

    @JvmStatic
    fun getFlowable(): Flowable<CallQuality> = flowable
}
