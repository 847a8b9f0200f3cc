package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData

/** A call as the calls API shows it: one object per call, following the call until it ends. */
class CallInfo internal constructor(private val call: CallData) {
    enum class ECallState { OUTGOING, INCOMING, ACTIVE, ENDED }

    val callId: Int get() = call.callId

    val state: ECallState
        get() = when (call.callState!!) {
            ECallStates.STATE_CALLING, ECallStates.STATE_EARLY -> ECallState.OUTGOING
            ECallStates.STATE_INCOMING -> ECallState.INCOMING
            ECallStates.STATE_CONFIRMED -> ECallState.ACTIVE
            ECallStates.STATE_DISCONNECTED -> ECallState.ENDED
        }

    /** The other side's name, or its user when it gave none; may be replaced, e.g. by a contact's name. */
    var remoteDisplayName: String
        get() = call.remoteDisplayName
        set(value) { call.remoteDisplayName = value }

    /** user@domain of the other side. */
    val remoteUser: String get() = call.remoteUserWithDomain

    val remoteUri: String get() = "sip:${call.remoteUserWithDomain}"

    /** What a contact is looked up by: the other side's user part. */
    val searchData: String get() = call.remoteUserWithDomain.substringBefore('@')

    val account: Account? get() = call.account

    val isIncoming: Boolean get() = call.isIncoming

    val isIncomingVideoCall: Boolean get() = call.isIncoming && call.isVideoCall

    /** Nothing answers calls on its own here. */
    val isAutoAnswer: Boolean get() = false

    val isLocalHold: Boolean get() = call.onHold

    val isRemoteHold: Boolean get() = call.remoteHold

    val isMuted: Boolean get() = call.isMuted

    /** Merged with other calls. */
    val isConference: Boolean get() = call.inConference

    fun isVccsCall(): Boolean = call.isVccsCall

    override fun toString() = "CallInfo($callId, $remoteUser, $state)"
}
