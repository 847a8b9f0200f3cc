/*
 * Receives one AccountsChangeInfo for each set of accounts added, removed or changed together.
 */
package com.lanvino.common.controller.accounts.core

fun interface IAccountsChangeObserver {
    fun onAccountsChanged(changes: AccountsChangeInfo)
}
