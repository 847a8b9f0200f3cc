/*
 * Records how calls cope with a switch between networks and reports each outcome as an analytics
 * event. A network flowable subscription stamps a start time on every active call when a non-NONE
 * network event arrives. onCallStateChange then records the response time on the first confirmed
 * state and starts a one-second statistics poll through updateCallStats. That poll's observer
 * compares received audio packets against a baseline until the count grows. sendCallHandoverTrack
 * is reached either from that growth or from a disconnect before success, and all per-call
 * progress lives in each call's handoverData.
 */
package com.lanvino.common.analytics

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.ICallManagerObserver
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.counterpath.sdk.pb.Conversation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

// Tracks analytics for call network handover, when switch from Wi-Fi to mobile data or vice versa during call.
class TrackCallHandover {

    companion object {
        private const val TAG = "TrackCallHandover"
    }

    /**
     * Last known non-NONE network type, used only as the "from" side of the handover log; it
     * starts from the receiver's active event at construction.
     */
    var networkType: NetworkStateReceiver.ENetworkType = BriaGraph.networkStateReceiver.activeNetworkEvent.networkType
    /**
     * Nothing in this class disposes this subscription.
     */
    var networkDisposable: Disposable

    private val callManagerObserver: ICallManagerObserver
    private val mHandler: Handler
    /**
     * One Runnable instance, so removeCallbacks in updateCallStats can cancel the exact poll it
     * posted.
     */
    private val mUpdateCallStatsRunnable = Runnable { updateCallStats() }

    init {
        networkDisposable = BriaGraph.networkStateReceiver
            .networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onComplete = { },
                onNext = {
                    if (it.networkType != NetworkStateReceiver.ENetworkType.NONE) {
                        // A NONE event neither stamps calls nor updates networkType, and there is
                        // no comparison with the previous type, so Wi-Fi -> none -> Wi-Fi still
                        // counts as a handover and logs as Wi-Fi -> Wi-Fi.
                        val activeCalls = getActiveCalls()
                        if (activeCalls.size > 0) {
                            Log.d(TAG,"Call handover $networkType -> ${it.networkType}")
                            val timestamp = System.currentTimeMillis()
                            for (call in activeCalls) {
                                Log.d(TAG, "Handover started for call: ${call.callId}")
                                // Every active call gets the same timestamp.
                                call.handoverData.startTimestamp = timestamp
                            }
                        }
                        // Updated after the log so the message shows old -> new.
                        networkType = it.networkType
                    } else {
                        Log.d(TAG, "No network.")
                    }
                }
            )

        callManagerObserver = object : ICallManagerObserver {
            override fun onCallStatisticsUpdated(
                callId: Int,
                conversationStatistics: Conversation.ConversationStatistics?
            ) {
                // Statistics only matter between a received handover response and success; any
                // other call is ignored.
                val call = BriaGraph.phoneCtrl.getCall(callId)
                if (call == null || !call.handoverData.inProgress() || !call.handoverData.responseReceived()) {
                    return
                }
                var audioStats: Conversation.ConversationStatistics.AudioStatistics? = null
                // The first audio channel with a non-null nano entry supplies the counters; if no
                // channel has one, the update is dropped.
                for (channelStats in conversationStatistics!!.audioChannelsList) {
                    if (channelStats.nano != null) {
                        audioStats = channelStats
                        break
                    }
                }
                if (audioStats == null) {
                    return
                }
                // The else branch stores a baseline packet count. Once waitingForMedia() is true,
                // later polls compare against it. For example, a baseline of 120 followed by 135
                // records mediaReceivedTimestamp, sends the event and clears handoverData, while
                // 120 again waits for the next poll.
                if (call.handoverData.waitingForMedia()) {
                    val packetsReceived = audioStats.streamDataCounters.packetsReceived
                    if (packetsReceived > call.handoverData.receivedMediaPackets) {
                        Log.d(TAG,"Received media packets number has increased, handover is successful for call: ${call.callId}")
                        call.handoverData.mediaReceivedTimestamp = System.currentTimeMillis()
                        sendCallHandoverTrack(call)
                        call.handoverData.clear()
                    }
                } else {
                    // Initialise received packets count.
                    Log.d(TAG,"Got initial received media packets number for call: ${call.callId}")
                    call.handoverData.receivedMediaPackets = audioStats.streamDataCounters.packetsReceived
                }
            }

            override fun onCallListChanged(callId: Int, type: ICallManagerObserver.ECallListChangeType) {}

            override fun onMediaStatusUpdated(callId: Int, type: ICallManagerObserver.EMediaType) {}
        }

        // Bound to the main looper, so each delayed poll runs on the main thread.
        mHandler = Handler(Looper.getMainLooper())
    }

    fun onCallStateChange(call: CallData) {
        // State changes of calls without a handover in progress are ignored.
        if (call.handoverData.inProgress()) {
            // If disconnected before the handover finished successfully, it failed.
            when (call.callState) {
                ECallStates.STATE_DISCONNECTED -> {
                    if (!call.handoverData.finishedSuccessful()) {
                        Log.d(TAG, "Handover failed for call: ${call.callId}")
                        sendCallHandoverTrack(call)
                    }
                }
                ECallStates.STATE_CONFIRMED -> {
                    // Confirmed state means the handover response was received.
                    if (!call.handoverData.responseReceived()) {
                        Log.d(TAG, "Handover response received for call: ${call.callId}")
                        call.handoverData.responseReceivedTimestamp = System.currentTimeMillis()
                        // Starts the poll; a later CONFIRMED event for the same call skips this
                        // branch because it is guarded by responseReceived().
                        updateCallStats()
                    }
                }
                else -> { }
            }
        }
    }

    private fun updateCallStats() {
        // blockingFirst waits for the first SIP stack manager the observable emits.
        val sipStackMgr = SipStackManagerInstanceObservable.getObservable().blockingFirst()
        val callList = getCallsRequiringCallStatsUpdate()
        if (callList.size > 0) {
            // Each qualifying call gets a statistics request whose result arrives in
            // onCallStatisticsUpdated, and the runnable reposts itself 1000 ms later.
            sipStackMgr.callManager.attachWeakObserver(callManagerObserver)
            for (call in callList) {
                sipStackMgr.callManager.updateCallStatistics(call.callId)
            }
            mHandler.postDelayed(mUpdateCallStatsRunnable, 1000)
        } else {
            // With no call left to poll, the loop stops and the observer is detached, so polling
            // ends on its own once calls get media or disconnect.
            mHandler.removeCallbacks(mUpdateCallStatsRunnable)
            sipStackMgr.callManager.detachObserver(callManagerObserver)
        }
    }

    private fun getActiveCalls(): ArrayList<CallData> {
        val activeCalls = ArrayList<CallData>()
        for (c in BriaGraph.phoneCtrl.callListCopy) {
            // Calls held in either direction, about to be held, or disconnected are not treated as
            // going through the handover.
            if (c != null && !c.onHold && !c.isAboutToBeHeld && !c.remoteHold && (c.callState != ECallStates.STATE_DISCONNECTED)) {
                activeCalls.add(c)
            }
        }

        return activeCalls
    }

    private fun getCallsRequiringCallStatsUpdate(): ArrayList<CallData> {
        val callList = ArrayList<CallData>()
        for (c in BriaGraph.phoneCtrl.callListCopy) {
            // A mediaReceivedTimestamp of -1 marks media not yet confirmed; disconnected calls
            // drop out so the poll can stop.
            if (c != null && c.handoverData.inProgress() && c.handoverData.responseReceived() && c.handoverData.mediaReceivedTimestamp == -1L && (c.callState != ECallStates.STATE_DISCONNECTED)) {
                callList.add(c)
            }
        }

        return callList
    }

    fun ensureStarted() {
        // Call constructor to force lazy initialization
    }

    fun sendCallHandoverTrack(callData: CallData) {
        val success = if (callData.handoverData.finishedSuccessful()) "true" else "false"
        // Response time minus start time; for example, start 10000 and response 10850 give "850".
        // Without a response it is "n/a".
        val duration = if (callData.handoverData.responseReceived()) (callData.handoverData.responseReceivedTimestamp - callData.handoverData.startTimestamp).toString() else "n/a"
        val responseReceived = if (callData.handoverData.responseReceived()) "true" else "false"
        // Checks run in order, so a VCCS call in a conference reports vccs; a pushCallSipAccountId
        // of 0 or more means push.
        val callType = if (callData.isVccsCall) "vccs" else if (callData.inConference) "conference" else if (callData.pushCallSipAccountId > -1) "push" else "regular"
        val failureLog = if (callData.handoverData.finishedSuccessful()) "" else "log is too long to be sent to firebase"
        // All values are read before scheduling, so the event reflects handoverData before the
        // caller clears it right after this returns.
        ThreadExecutors.scheduleWork {
            val params = Bundle()
            params.putString("handover_success", success)
            params.putString("handover_duration", duration)
            params.putString("handover_response_received", responseReceived)
            params.putString("handover_call_type", callType)
            params.putString("handover_failure_log", failureLog)
            Analytics.send("call_network_handover", params)
        }
    }
}
