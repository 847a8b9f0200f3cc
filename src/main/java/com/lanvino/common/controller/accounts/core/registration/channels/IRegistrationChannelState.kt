package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

/** A channel's own state, and what it means for the account's registration. */
interface IRegistrationChannelState {
    fun getName(): String
    val state: ERegistrationState
}
