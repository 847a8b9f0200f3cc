package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** Hears of the calls, on the SDK's thread. */
interface ICallsApiListener {
    /** A call came in or went out; [isFirstCall] when it is the only call. */
    fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean)

    /** Another call became the active one (see ICallsApi.activeCall). */
    fun onActiveCallChanged(callInfo: CallInfo)

    /** The call's state, hold, mute or conference changed. */
    fun onCallUpdated(callInfo: CallInfo)

    /** The call ended (state ENDED); [lastCall] when no call is left. */
    fun onCallEnded(callInfo: CallInfo, lastCall: Boolean)

    fun onOutputChanged(output: EPhoneAudioOutput)

    fun onCallRecordingStartRequested()

    fun onCallRecordingStatusChanged()
}
