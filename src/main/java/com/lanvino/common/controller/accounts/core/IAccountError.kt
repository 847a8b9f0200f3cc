package com.lanvino.common.controller.accounts.core

import android.content.Context

/** What went wrong with an account, for people to read. */
interface IAccountError {
    fun getMessage(context: Context, accountData: AccountData): String
}
