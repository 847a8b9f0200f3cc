package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.R

/** The new account, or the error that kept it from being made. */
class AccountCreateResult(val account: Account?, val error: IAccountError?) {

    /** An account of the same type, user name and domain exists already. */
    object AlreadyExists : IAccountError {
        override fun getMessage(context: Context, accountData: AccountData): String =
            context.getString(R.string.tAccountAlreadyExists)
    }
}
