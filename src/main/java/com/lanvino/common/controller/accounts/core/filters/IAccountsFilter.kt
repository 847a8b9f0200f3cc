/*
 * Decides whether an account belongs in a result; IAccounts lookups and AccountsFilter use it.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account

fun interface IAccountsFilter {
    fun accept(account: Account): Boolean
}
