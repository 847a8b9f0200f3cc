/*
 * Defines the XMPP channel's states and the channel that drives one SDK XMPP account. The account
 * is made with the current settings on construction. Its connection events become
 * EXmppRegistrationState values through changeState, and each value carries the ERegistrationState
 * that the manager combines into the account's state. A failure keeps the server's error text for
 * display.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppAccountApi
import com.counterpath.sdk.XmppAccountSettings
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.XmppAccountHandler
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccountError
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting

/** The states of the XMPP channel: Created when its SDK account exists, Deleted when that account is gone. */
enum class EXmppRegistrationState(override val state: ERegistrationState) : IRegistrationChannelState {
    /**
     * Created and Deleted both map to Unregistered, so neither counts as registering, registered
     * or failed in the account's state.
     */
    Created(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    Failed(ERegistrationState.RegistrationFailed),
    Disconnecting(ERegistrationState.Unregistering),
    Disconnected(ERegistrationState.Unregistered),
    Deleted(ERegistrationState.Unregistered);

    override fun getName(): String = name
}

/** Connects an account to its XMPP server through an SDK account, made at once (Created); as the SIP channel does. */
class XmppRegistrationChannel(
    phone: SipPhone,
    private val accountData: AccountData,
    listener: (AbstractRegistrationChannel) -> Unit
) : AbstractRegistrationChannel(ERegistrationChannel.Xmpp, EXmppRegistrationState.Created, listener) {

    /**
     * This is made during construction. State events sent before init adds the handler do not
     * reach it.
     */
    private val sdkAccount: XmppAccount = XmppAccountApi.get(phone).createAccount(sdkSettings())

    private val handler = object : XmppAccountHandler {
        override fun onAccountStateChanged(account: XmppAccount, event: XmppAccount.StateChangedEvent) {
            when (event.state) {
                XmppAccount.State.Connecting -> changeState(EXmppRegistrationState.Connecting)
                XmppAccount.State.Connected -> changeState(EXmppRegistrationState.Connected)
                // Only Failed passes an error. Other states clear it, because changeState defaults
                // error to null.
                XmppAccount.State.Failed -> changeState(EXmppRegistrationState.Failed, XmppRegistrationError(event.errorText))
                XmppAccount.State.Disconnecting -> changeState(EXmppRegistrationState.Disconnecting)
                XmppAccount.State.Disconnected -> changeState(EXmppRegistrationState.Disconnected)
            }
        }
    }

    init {
        data[ERegistrationChannelData.SdkAccount] = sdkAccount
        sdkAccount.addHandler(handler)
    }

    /**
     * Missing settings are passed as empty strings. These are the same four fields the SIP channel
     * uses.
     */
    private fun sdkSettings() = XmppAccountSettings(
        userName = accountData.getStr(EAccountSetting.UserName).orEmpty(),
        domain = accountData.getStr(EAccountSetting.Domain).orEmpty(),
        password = accountData.getStr(EAccountSetting.Password).orEmpty(),
        displayName = accountData.getStr(EAccountSetting.DisplayName).orEmpty()
    )

    override fun register() {
        // Settings are read again, so changes made after construction reach this connection
        // attempt.
        sdkAccount.settings = sdkSettings()
        sdkAccount.enable()
    }

    override fun unregister() {
        sdkAccount.disable()
    }

    override fun destroy() {
        // The handler is removed first, so Deleted, set last, remains the final state the manager
        // sees.
        sdkAccount.removeHandler(handler)
        sdkAccount.destroy()
        changeState(EXmppRegistrationState.Deleted)
    }

    /** The XMPP server refused the connection. */
    class XmppRegistrationError(private val errorText: String) : IAccountError {
        /**
         * The text is shown as the SDK gave it; neither the context nor accountData is used.
         */
        override fun getMessage(context: Context, accountData: AccountData): String = errorText
    }
}
