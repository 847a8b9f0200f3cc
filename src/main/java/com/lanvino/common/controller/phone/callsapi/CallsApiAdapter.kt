package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** A listener that does nothing, for listeners that want only some of the events. */
open class CallsApiAdapter : ICallsApiListener {
    override fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean) {}
    override fun onActiveCallChanged(callInfo: CallInfo) {}
    override fun onCallUpdated(callInfo: CallInfo) {}
    override fun onCallEnded(callInfo: CallInfo, lastCall: Boolean) {}
    override fun onOutputChanged(output: EPhoneAudioOutput) {}
    override fun onCallRecordingStartRequested() {}
    override fun onCallRecordingStatusChanged() {}
}
