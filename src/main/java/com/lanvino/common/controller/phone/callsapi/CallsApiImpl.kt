/*
 * Wraps the phone controller's CallData in cached CallInfo objects keyed by call id, so a call
 * keeps one CallInfo object until it is reported Removed. It also turns the phone controller's
 * list-change reports into listener events. Queries read the phone controller's current lists on
 * each access. Actions go straight to the phone controller, or, for video, to the video
 * controller's data for the active call. onCallListChanged reports the change itself first and
 * only then compares the active call with the one last announced, so listeners hear of a new or
 * ended call before the active-call switch it causes.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.ICallManagerObserver.ECallListChangeType
import java.util.concurrent.CopyOnWriteArrayList

/** The calls API over the phone controller's calls. The phone controller tells it each change of a call. */
class CallsApiImpl(private val phoneCtrl: PhoneController, private val videoController: VideoController) : ICallsApi {
    /**
     * Copy-on-write, so a listener may add or remove itself while an event is being delivered;
     * addIfAbsent keeps one listener from hearing each event twice.
     */
    private val listeners = CopyOnWriteArrayList<ICallsApiListener>()
    /**
     * Guarded by synchronizing on the map itself; entries leave only when a call is reported
     * Removed.
     */
    private val infos = HashMap<Int, CallInfo>()
    /**
     * Id of the active call last announced to listeners; null before any active call and after all
     * calls are gone.
     */
    private var lastActiveCallId: Int? = null

    override fun addListener(listener: ICallsApiListener) { listeners.addIfAbsent(listener) }

    override fun removeListener(listener: ICallsApiListener) { listeners.remove(listener) }

    override val calls: List<CallInfo> get() = phoneCtrl.callListCopy.filter { it.callState != ECallStates.STATE_DISCONNECTED }.map { info(it) }

    override val activeCall: CallInfo? get() = phoneCtrl.activeCall?.let { info(it) }

    override val incomingCall: CallInfo? get() = phoneCtrl.incomingCall?.let { info(it) }

    override val mostImportantCall: CallInfo? get() = activeCall ?: incomingCall

    override fun answer() { phoneCtrl.incomingCall?.let { phoneCtrl.answer(it.callId) } }

    override fun hangup(callId: Int) { phoneCtrl.hangup(callId) }

    override fun hold(callId: Int) { phoneCtrl.hold(callId, true) }

    override fun resume(callId: Int) { phoneCtrl.hold(callId, false) }

    override fun swap() { phoneCtrl.swap() }

    override fun merge() { phoneCtrl.merge() }

    override fun setMicMuteState(muted: Boolean) = phoneCtrl.setMicrophoneMute(muted)

    override fun toggleSpeakerByUser() = phoneCtrl.setPhoneAudioOutput(
        if (phoneCtrl.phoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone) EPhoneAudioOutput.eEarpiece else EPhoneAudioOutput.eSpeakerPhone)

    override fun setOutputDevice(output: EPhoneAudioOutput, byUser: Boolean) = phoneCtrl.setPhoneAudioOutput(output)

    override fun startCapture() { phoneCtrl.activeCall?.let { videoController.getVideoData(it.callId)?.sendLocalVideo = true } }

    override fun stopCapture() { phoneCtrl.activeCall?.let { videoController.getVideoData(it.callId)?.sendLocalVideo = false } }

    /** From the phone controller, on the SDK's thread: tells the listeners of the change, then of a new active call. */
    fun onCallListChanged(call: CallData, type: ECallListChangeType) {
        val info = info(call)
        when (type) {
            // calls.size == 1 when the added call is the only one not disconnected: a first
            // outgoing call gives true, while a second call added beside a held one gives false.
            ECallListChangeType.Added -> listeners.forEach { it.onNewCall(info, calls.size == 1) }
            ECallListChangeType.Updated -> listeners.forEach { it.onCallUpdated(info) }
            ECallListChangeType.Removed -> {
                // info was fetched above, before this removal, so onCallEnded carries the same
                // CallInfo object listeners got in onNewCall.
                synchronized(infos) { infos.remove(call.callId) }
                val last = calls.isEmpty()
                listeners.forEach { it.onCallEnded(info, last) }
            }
        }
        val active = activeCall
        // Example: call 3 ends and activeCall now yields call 5; 5 differs from 3, so listeners
        // hear onActiveCallChanged(5). When no call is left, the id silently becomes null and no
        // event is sent.
        if (active?.callId != lastActiveCallId) {
            lastActiveCallId = active?.callId
            if (active != null) listeners.forEach { it.onActiveCallChanged(active) }
        }
    }

    /** From the phone controller: call audio goes out of [output] now. */
    fun onOutputChanged(output: EPhoneAudioOutput) = listeners.forEach { it.onOutputChanged(output) }

    /**
     * getOrPut inside the lock gives two threads asking for the same new call id one shared
     * CallInfo.
     */
    private fun info(call: CallData): CallInfo = synchronized(infos) { infos.getOrPut(call.callId) { CallInfo(call) } }
}
