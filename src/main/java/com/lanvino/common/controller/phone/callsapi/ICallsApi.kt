package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/**
 * The calls for the screens and notifications. Calls are placed through PhoneController.call; operations that do
 * not fit a call's state do nothing.
 */
interface ICallsApi {
    fun addListener(listener: ICallsApiListener)

    fun removeListener(listener: ICallsApiListener)

    /** The calls that have not ended, oldest first. */
    val calls: List<CallInfo>

    /**
     * The call the user is in: the newest outgoing or connected call not held here; when all are held, the newest
     * held one. A ringing incoming call is never the active call. Null with no such call.
     */
    val activeCall: CallInfo?

    /** The oldest ringing incoming call. */
    val incomingCall: CallInfo?

    /** The active call, or else the ringing one. */
    val mostImportantCall: CallInfo?

    /** Answers the incoming call; a connected call that is not held is held first. */
    fun answer()

    /** Ends the call; a ringing incoming call is declined. */
    fun hangup(callId: Int)

    fun hold(callId: Int)

    fun resume(callId: Int)

    /** With two calls or more, holds the active call and resumes the newest held other one. */
    fun swap()

    /** Resumes the connected calls and joins them into one conference. */
    fun merge()

    fun setMicMuteState(muted: Boolean)

    /** Speaker on, or back to the earpiece. */
    fun toggleSpeakerByUser()

    fun setOutputDevice(output: EPhoneAudioOutput, byUser: Boolean)

    /** Sends (or stops sending) the active call's local video. */
    fun startCapture()

    fun stopCapture()
}
