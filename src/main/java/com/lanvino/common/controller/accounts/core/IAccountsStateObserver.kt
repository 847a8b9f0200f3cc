package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** Hears of registration: the account's state and its channels' states. Called on the SDK's thread. */
interface IAccountsStateObserver {
    fun onStateChanged(account: Account, state: ERegistrationState)
    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState)
}
