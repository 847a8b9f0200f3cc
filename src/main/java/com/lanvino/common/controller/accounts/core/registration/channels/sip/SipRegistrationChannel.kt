/*
 * Drives one SDK SIP account, made with the account's settings when the channel is constructed and
 * published in data under SdkAccount. The handler turns the SDK's state events into
 * ESipRegistrationState values and passes them through changeState to the manager. register,
 * unregister and destroy act on that SDK account directly.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccountError
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * Registers an account with its SIP server through an SDK account, made at once (Created). The SDK's states are
 * the channel's; a failure carries the SIP code as error. register() takes the account's current settings.
 */
class SipRegistrationChannel(
    phone: SipPhone,
    private val accountData: AccountData,
    listener: (AbstractRegistrationChannel) -> Unit
) : AbstractRegistrationChannel(ERegistrationChannel.Sip, ESipRegistrationState.Created, listener) {

    /**
     * This is created during construction, before the handler exists and before init adds it,
     * using settings read from accountData at that moment; register() replaces them later.
     */
    private val sdkAccount: SipAccount = SipAccountApi.get(phone).createAccount(sdkSettings())

    private val handler = object : SipAccountHandler {
        override fun onAccountStateChanged(account: SipAccount, event: SipAccount.StateChangedEvent) {
            when (event.state) {
                SipAccount.State.Registering -> changeState(ESipRegistrationState.Registering)
                SipAccount.State.Registered -> changeState(ESipRegistrationState.Registered)
                // Only a failure carries an error. Every other state clears it, because
                // changeState defaults error to null.
                SipAccount.State.Failed -> changeState(ESipRegistrationState.RegistrationFailed, SipRegistrationError(event.sipCode))
                SipAccount.State.Unregistering -> changeState(ESipRegistrationState.Unregistering)
                SipAccount.State.Unregistered -> changeState(ESipRegistrationState.Unregistered)
            }
        }
    }

    init {
        data[ERegistrationChannelData.SdkAccount] = sdkAccount
        sdkAccount.addHandler(handler)
    }

    /**
     * Missing settings are passed as empty strings.
     */
    private fun sdkSettings() = SipAccountSettings(
        userName = accountData.getStr(EAccountSetting.UserName).orEmpty(),
        domain = accountData.getStr(EAccountSetting.Domain).orEmpty(),
        password = accountData.getStr(EAccountSetting.Password).orEmpty(),
        displayName = accountData.getStr(EAccountSetting.DisplayName).orEmpty()
    )

    override fun register() {
        // Settings are read again first, so edits made since creation, such as a new password,
        // apply to this registration.
        sdkAccount.settings = sdkSettings()
        sdkAccount.enable()
    }

    override fun unregister() {
        sdkAccount.disable()
    }

    /** The SDK account goes at once; events it would still send are not heard. */
    override fun destroy() {
        // The handler goes before the SDK account is destroyed. Deleted is set last, so it stays
        // the channel's final state, and the manager hears it through changeState.
        sdkAccount.removeHandler(handler)
        sdkAccount.destroy()
        changeState(ESipRegistrationState.Deleted)
    }

    /** The SIP server refused the registration with [sipCode]. */
    class SipRegistrationError(val sipCode: Int) : IAccountError {
        /**
         * The SIP code is formatted into the tSipRegistrationFailed string; accountData is not
         * used.
         */
        override fun getMessage(context: Context, accountData: AccountData): String =
            context.getString(R.string.tSipRegistrationFailed, sipCode)
    }
}
