package com.lanvino.voip.ui.main.shared

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.network.NetworkStateReceiver.ENetworkType
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R

/** The toolbar's account icon: the primary account's registration state (grey when there is none or it is off). */
fun getAccountStatusIconForToolbar(data: AccountsFlowable.Data): Int {
    val account = data.primaryAccount
    if (account == null || !account.isEnabled) return R.drawable.account_status_unregistered
    return when (account.state) {
        ERegistrationState.Registered -> R.drawable.account_status_registered
        ERegistrationState.Registering, ERegistrationState.Unregistering -> R.drawable.account_status_registering
        ERegistrationState.RegistrationFailed -> R.drawable.account_status_failed
        ERegistrationState.Unregistered -> R.drawable.account_status_unregistered
    }
}

/**
 * The toolbar's status line under the primary account's name: no account, no network, disabled, or the registration
 * state; a registered account whose calls are forwarded says so instead.
 */
fun getAccountStatusTextForToolbar(
    resolver: (Int?) -> String,
    settings: ISettingsReader<ESetting>,
    networkType: ENetworkType,
    data: AccountsFlowable.Data,
): String {
    val account = data.primaryAccount ?: return resolver(R.string.tAccountStatusNoAccount)
    return resolver(
        when {
            networkType == ENetworkType.NONE -> R.string.tAccountStatusNoNetwork
            !account.isEnabled -> R.string.tAccountStatusDisabled
            else -> when (account.state) {
                ERegistrationState.Registered ->
                    if (settings.getBool(ESetting.ForwardCalls) && settings.getStr(ESetting.ForwardToNumber).isNotEmpty()) R.string.tForwardCalls
                    else R.string.tAccountStatusRegistered
                ERegistrationState.Registering -> R.string.tAccountStatusRegistering
                ERegistrationState.Unregistering -> R.string.tAccountStatusUnregistering
                ERegistrationState.RegistrationFailed -> R.string.tAccountStatusFailed
                ERegistrationState.Unregistered -> R.string.tAccountStatusUnregistered
            }
        }
    )
}

/** The primary account can be chosen (and its state is shown) once there is a SIP account. */
fun primaryAccountSelectorIsVisible(accounts: List<Account>): Boolean = accounts.any { AccountsFilter.SIP.accept(it) }
