/*
 * Puts one XMPP channel, id 0, under the base manager, which derives the account's state from that
 * channel alone.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannel

/** Connects an XMPP account through one XMPP channel. */
class XmppRegistrationManager(phone: SipPhone, accountData: AccountData, observer: IRegistrationManagerObserver) :
    AbstractRegistrationManager(observer) {

    init {
        val channel = XmppRegistrationChannel(phone, accountData) { onChannelStateChanged(it) }
        addChannel(RegistrationChannelId(ERegistrationChannel.Xmpp, 0), channel)
        // Reports Created at once. It maps to Unregistered, the starting state, so observers hear
        // only the channel change.
        onChannelStateChanged(channel)
    }
}
