package com.lanvino.common.controller.collaboration.account

import com.counterpath.sdk.SipVccsAccountApi

/** The states of a VCCS (conference server) account, with the SDK's numbers for them. */
enum class EAccountState(val stateId: Int) {
    UNREGISTERED(SipVccsAccountApi.STATE_UNREGISTERED),
    REGISTERING(SipVccsAccountApi.STATE_REGISTERING),
    REGISTERED(SipVccsAccountApi.STATE_REGISTERED),
    UNREGISTERING(SipVccsAccountApi.STATE_UNREGISTERING),
    FAILURE(SipVccsAccountApi.STATE_FAILURE);

    companion object {
        @JvmStatic fun findState(stateId: Int): EAccountState = values().first { it.stateId == stateId }
    }
}
