/*
 * Ties one SDK XMPP account to the app. It takes the account's roster, vCard, chat, multi-user
 * chat, file transfer and HTTP upload interfaces once, and forwards roster events and fetched
 * vCards to the two aggregators, tagged with accountIdentifier. All handlers are added in init.
 * The state handler then fetches the account's own vCard on each change to Connected, while an
 * account that is connected at construction gets both the roster and its vCard requested
 * immediately.
 */
package com.lanvino.common.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChatApi
import com.counterpath.sdk.XmppFileTransferApi
import com.counterpath.sdk.XmppHttpUploadApi
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.XmppVCardApi
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents

/**
 * The SDK's XMPP interfaces of one account (Account.identifier [accountIdentifier]). Its roster and vCard events go
 * to the aggregators; once connected it asks for its own vCard. Made for an account already connected, it asks for
 * the roster again, as its first one has passed.
 */
class XmppSdk(
    val accountIdentifier: String,
    val account: XmppAccount,
    rosterAggregator: XmppRosterEventAggregator,
    vCardAggregator: XmppVCardEventAggregator
) {
    val roster: XmppRosterApi = XmppRosterApi.get(account)
    val vCard: XmppVCardApi = XmppVCardApi.get(account)
    val chat: XmppChatApi = XmppChatApi.get(account)
    val muc: XmppMultiUserChatApi = XmppMultiUserChatApi.get(account)
    val fileTransfer: XmppFileTransferApi = XmppFileTransferApi.get(account)
    val httpUpload: XmppHttpUploadApi = XmppHttpUploadApi.get(account)

    /**
     * Each callback passes its event unchanged, together with accountIdentifier and this XmppSdk,
     * to the matching aggregator method and returns what that method returns. The api argument is
     * not used.
     */
    private val rosterHandler = object : XmppRosterHandler {
        override fun onRosterUpdate(api: XmppRosterApi, event: XmppRosterEvents.XmppRosterUpdateEvent) =
            rosterAggregator.onXmppRosterUpdateEvent(accountIdentifier, this@XmppSdk, event)

        override fun onSubscriptionRequest(api: XmppRosterApi, event: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) =
            rosterAggregator.onXmppRosterSubscriptionRequestEvent(accountIdentifier, this@XmppSdk, event)

        override fun onPresence(api: XmppRosterApi, event: XmppRosterEvents.XmppRosterPresenceEvent) =
            rosterAggregator.onXmppRosterPresenceEvent(accountIdentifier, this@XmppSdk, event)

        override fun onError(api: XmppRosterApi, event: XmppRosterEvents.XmppRosterErrorEvent) =
            rosterAggregator.onXmppRosterErrorEvent(accountIdentifier, this@XmppSdk, event)
    }

    /**
     * Only fetched vCards are forwarded, and with the identifier alone rather than this XmppSdk.
     */
    private val vCardHandler = object : XmppVCardHandler {
        override fun onVCardFetched(api: XmppVCardApi, event: XmppVCardEvents.VCardFetchedEvent) =
            vCardAggregator.onVCardFetched(accountIdentifier, event)
    }

    /**
     * Called on every state change, but only a change to Connected fetches the own vCard, so each
     * reconnect fetches it again.
     */
    private val stateHandler = object : XmppAccountHandler {
        override fun onAccountStateChanged(account: XmppAccount, event: XmppAccount.StateChangedEvent) {
            if (event.state == XmppAccount.State.Connected) vCard.fetchVCard(account.address)
        }
    }

    /**
     * The handlers are added before the state check. A connection made after this point reaches
     * stateHandler, and one made before it is caught by the check below.
     */
    init {
        roster.addHandler(rosterHandler)
        vCard.addHandler(vCardHandler)
        account.addHandler(stateHandler)
        if (account.state == XmppAccount.State.Connected) {
            roster.requestRoster()
            vCard.fetchVCard(account.address)
        }
    }
}
