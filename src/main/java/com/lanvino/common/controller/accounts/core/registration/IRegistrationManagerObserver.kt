package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/** Hears from an account's registration manager. */
interface IRegistrationManagerObserver {
    fun onChannelStateChanged(channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState)

    /** The account's state, which follows from its channels' states. */
    fun onStateChanged(state: ERegistrationState)

    /** Registration wrote these account settings (e.g. voicemail counts): they are to be kept and told about. */
    fun onUpdateRequested(updatedSettings: Set<EAccountSetting>)
}
