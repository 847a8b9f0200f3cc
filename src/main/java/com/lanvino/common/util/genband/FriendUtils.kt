package com.lanvino.common.util.genband

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

/** Rules of the Genband friends service. */
object FriendUtils {
    /** The account's calls are controlled from another device (CCCD): this app does not answer or decline them. */
    @JvmStatic
    fun isCCCDEnabledForAccount(account: Account, @Suppress("UNUSED_PARAMETER") context: Context): Boolean =
        account.getBool(EAccountSetting.CccdEnabled)
}
