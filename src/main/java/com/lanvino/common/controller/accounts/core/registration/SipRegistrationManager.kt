/*
 * Puts one SIP channel, id 0, under the base manager, which derives the account's state from it.
 * The message-waiting handler sees each channel change before that state is worked out and
 * observers are told.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.modules.mwi.MwiHandler

/** Registers a SIP account through one SIP channel; its message-waiting module follows the channel. */
class SipRegistrationManager(phone: SipPhone, accountData: AccountData, observer: IRegistrationManagerObserver) :
    AbstractRegistrationManager(observer) {

    /**
     * This is initialized before the init block runs, so the handler already exists when init
     * makes its first onChannelStateChanged call.
     */
    private val mwiHandler = MwiHandler(accountData, observer)

    init {
        val channel = SipRegistrationChannel(phone, accountData) { onChannelStateChanged(it) }
        addChannel(RegistrationChannelId(ERegistrationChannel.Sip, 0), channel)
        // Reports the Created state at once. Created maps to Unregistered, the manager's starting
        // state, so observers hear the channel change but no account state change.
        onChannelStateChanged(channel)
    }

    override fun onChannelStateChanged(channel: AbstractRegistrationChannel) {
        mwiHandler.onChannelStateChanged(channel)
        super.onChannelStateChanged(channel)
    }
}
