package com.lanvino.common.analytics.cp.db

/** One row of account_stats: the counts kept for one account of one provisioning user. */
data class AccountStats(
    val id: Long,
    val username: String?,
    val accountIdentifier: String?,
    val failedRegistrations: Int,
    val outgoingIms: Int,
    val incomingIms: Int,
)
