package com.lanvino.common.controller.accounts.core

/** Accounts that were added, removed or changed together. */
class AccountsChangeInfo(
    val addedAccounts: List<Account> = emptyList(),
    val removedAccounts: List<Account> = emptyList(),
    val updatedAccounts: List<Account> = emptyList()
) {
    fun hasRemovedAccounts() = removedAccounts.isNotEmpty()
}
