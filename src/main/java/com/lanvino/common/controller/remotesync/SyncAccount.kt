package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType

/** An account whose items are synced, named on the server as [account] (user@domain). */
data class SyncAccount(val type: EAccountType, val account: String)
