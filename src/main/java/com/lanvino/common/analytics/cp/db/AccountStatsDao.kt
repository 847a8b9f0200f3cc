package com.lanvino.common.analytics.cp.db

/** The account_stats table (AccountStatsDao_Impl). */
interface AccountStatsDao {
    /** Adds [stats]; an id of 0 gets a new one, which is returned. */
    fun insert(stats: AccountStats): Long

    fun update(account: AccountStats): Int

    fun deleteForUser(username: String?)

    fun get(username: String?, accountIdentifier: String?): AccountStats?

    fun get(username: String?): List<AccountStats>
}
