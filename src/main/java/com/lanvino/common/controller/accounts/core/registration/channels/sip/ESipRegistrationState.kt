package com.lanvino.common.controller.accounts.core.registration.channels.sip

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** The states of the SIP channel: Created when its SDK account exists, Deleted when that account is gone. */
enum class ESipRegistrationState(override val state: ERegistrationState) : IRegistrationChannelState {
    Created(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    /** Registered for outgoing requests only. */
    RegisteredOutboundOnly(ERegistrationState.Registered),
    RegistrationFailed(ERegistrationState.RegistrationFailed),
    Unregistering(ERegistrationState.Unregistering),
    Unregistered(ERegistrationState.Unregistered),
    Deleted(ERegistrationState.Unregistered);

    override fun getName(): String = name
}
