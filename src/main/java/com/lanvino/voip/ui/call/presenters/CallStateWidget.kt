package com.lanvino.voip.ui.call.presenters

import android.widget.TextView
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.voip.R
import kotlinx.coroutines.CoroutineScope

/**
 * Who the call shown is with (name, and address: with its domain where ShowUriDomain is on) and its state: outgoing,
 * incoming, in progress, on hold (here or by the other side), or a conference.
 */
class CallStateWidget(private val settings: ISettingsReader<ESetting>, private val callsApi: ICallsApi) {
    private lateinit var name: TextView
    private lateinit var address: TextView
    private lateinit var state: TextView

    fun onCreate(nameView: TextView, addressView: TextView, stateView: TextView) {
        name = nameView
        address = addressView
        state = stateView
    }

    fun onStart(scope: CoroutineScope) = collectOnStart(callsApi.changes(), scope) {
        val call = callsApi.mostImportantCall ?: return@collectOnStart
        name.text = call.remoteDisplayName
        address.text = if (settings.getBool(ESetting.ShowUriDomain)) call.remoteUser else call.searchData
        state.setText(when {
            call.state == ECallState.OUTGOING -> R.string.tOutgoingCall
            call.state == ECallState.INCOMING -> R.string.tIncomingCall
            call.isConference -> R.string.tConferenceCallInProgress
            call.isLocalHold -> R.string.tOnHold
            call.isRemoteHold -> R.string.tOnHoldByOtherPartyGeneric
            else -> R.string.tCallInProgress
        })
    }
}
