/*
 * Counts per-account events into account_stats, keyed by the current provisioning username and an
 * account identifier. noteClientLaunch hooks up two sources once: registration failures through
 * the accounts' state observer, and new IMs from the message stream, handled on the io scheduler.
 * Both feed count, which reads the row, applies a copy-changing lambda and then inserts or updates
 * it.
 */
package com.lanvino.common.analytics.cp

import com.lanvino.common.analytics.cp.db.AccountStats
import com.lanvino.common.analytics.cp.db.AccountStatsDao
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Per-account statistics of the provisioning user: failed registrations, IMs sent and IMs received, kept in
 * account_stats. Counting starts with the first launch note of the process.
 */
class CpAnalytics(
    private val dao: AccountStatsDao,
    private val settings: Settings,
    private val accounts: IAccounts,
    private val imData: () -> ImData,
) {
    private var imDisposable: Disposable? = null

    /**
     * Kept in a field because Accounts holds state observers weakly; a local object could be
     * collected and counting would stop.
     */
    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (state == ERegistrationState.RegistrationFailed) count(account.identifier) { it.copy(failedRegistrations = it.failedRegistrations + 1) }
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    @Synchronized
    fun noteClientLaunch() {
        // A non-null disposable means counting has already started, so later launch notes neither
        // attach nor subscribe again.
        if (imDisposable != null) return
        Log.d(TAG, "client launched, counting for ${settings.getStr(ESetting.ProvisioningUsername)}")
        accounts.attachStateObserver(stateObserver)
        // New messages only: one being sent, or one just received (history from a sync server comes in read or delivered).
        imDisposable = imData().getMessagesAdded().observeOn(Schedulers.io()).subscribe({ messages ->
            messages?.forEach { message ->
                val accountId = imData().getConversationById(message.conversationId)?.accountId ?: return@forEach
                // Only sending and unread-incoming statuses count; messages arriving already read
                // or delivered are ignored. A message whose conversation is unknown is skipped by
                // the return@forEach above.
                when (message.status) {
                    ImStatusData.OUTGOING_SENDING -> count(accountId) { it.copy(outgoingIms = it.outgoingIms + 1) }
                    ImStatusData.INCOMING_UNREAD -> count(accountId) { it.copy(incomingIms = it.incomingIms + 1) }
                }
            }
        }, { Log.fail(TAG, it) })
    }

    /**
     * Read-modify-write under the instance lock, so two events for one account cannot both read
     * the old row and lose a count. For example, with no row yet, a failed registration inserts
     * (0, user, id, 1, 0, 0), and the id 0 lets the DAO assign one.
     */
    @Synchronized
    private fun count(accountIdentifier: String, change: (AccountStats) -> AccountStats) {
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val stats = dao.get(username, accountIdentifier)
        if (stats == null) dao.insert(change(AccountStats(0, username, accountIdentifier, 0, 0, 0)))
        else dao.update(change(stats))
    }

    companion object {
        private const val TAG = "CpAnalytics"
    }
}
