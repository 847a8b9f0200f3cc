package com.lanvino.voip.ui.call.presenters

import android.view.View
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/** A signal at once and after each change of the calls or of the audio output. */
internal fun ICallsApi.changes(): Flow<Unit> = callbackFlow {
    val listener = object : CallsApiAdapter() {
        override fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean) { trySend(Unit) }
        override fun onActiveCallChanged(callInfo: CallInfo) { trySend(Unit) }
        override fun onCallUpdated(callInfo: CallInfo) { trySend(Unit) }
        override fun onCallEnded(callInfo: CallInfo, lastCall: Boolean) { trySend(Unit) }
        override fun onOutputChanged(output: EPhoneAudioOutput) { trySend(Unit) }
    }
    addListener(listener)
    trySend(Unit)
    awaitClose { removeListener(listener) }
}.conflate()

/** The connected calls. */
internal val ICallsApi.connectedCalls: List<CallInfo> get() = calls.filter { it.state == CallInfo.ECallState.ACTIVE }

/** Shows the view, or takes it out of the layout. */
internal fun View.show(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
