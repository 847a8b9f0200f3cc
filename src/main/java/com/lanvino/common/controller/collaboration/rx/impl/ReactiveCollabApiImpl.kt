/*
 * Wraps a collaboration SDK in RxJava calls that each create a temporary account, wait for it to
 * register, act on the first conference listed for that account, and then disable and delete the
 * account. getConnectedAccountId creates and enables the account, and getMyConferenceIds picks the
 * account and conference ids. disconnectAndCarry tears the account down after the result arrives
 * and passes that result on. The synchronized set connectedAccounts is shared state: ids are added
 * when an account is created and removed when it unregisters, so disconnectAll can disable
 * whatever is still open. Work moves between the io and computation schedulers.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.rx.SchedulerProvider
import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import java.util.Collections
import java.util.concurrent.TimeUnit

class ReactiveCollabApiImpl (
    private val accountsApi: CollabAccountsSdkApi,
    private val conferenceApi: ISipVccsConferenceApi,
    private val entityManager: ConferenceEntityManagerImpl,
    private val schedulers: SchedulerProvider,
) : ReactiveCollabApi {
    companion object {
        @Deprecated(message = "") private const val TAG = "ReactiveCollabApiImpl"
        /**
         * Both values are in seconds: CONFERENCE_TIMEOUT bounds a whole request chain inside
         * disconnectAndCarry, and DEATH_TIMEOUT bounds each blocking disconnect in disconnectAll.
         */
        @Deprecated(message = "") private const val CONFERENCE_TIMEOUT = 8L
        @Deprecated(message = "") private const val DEATH_TIMEOUT = 2L
    }

    /**
     * Ids are added and removed on scheduler threads while disconnectAll may read the set from the
     * caller's thread, so the set is synchronized.
     */
    private val connectedAccounts = Collections.synchronizedSet(mutableSetOf<Int>())

    /**
     * This only copies the list and drops no entries, so getMyConferenceIds takes the first
     * conference of all those returned.
     */
    private val findMyConferences: (EventHolder<out List<VccsConference.ConferenceDetails>>) -> EventHolder<List<VccsConference.ConferenceDetails>> =
        { it.copy(data = it.data.toList()) }


    data class ConferenceInvite(val url: String, val textInvite: String)

    /**
     * A CollabAccountException means the account went to an unregistering state before it
     * registered, so its handle is disabled here on a fire-and-forget basis; a disconnect failure
     * is only logged.
     */
    override fun getInviteUrl (): Single<ConferenceInvite> =
        getMyConferenceIds()
            .flatMap { conferenceApi.getConferenceInvite(it.first, it.second) }
            .observeOn(schedulers.computation())
            .map { it.copy(data = ConferenceInvite(it.data.joinUrl, textInvite = it.data.textInvite)) }
            .compose(disconnectAndCarry())
            .doOnDispose {
                Log.d(TAG, "getInviteUrl dispose")
            }
            .doOnError {
                Log.e(TAG, "getInviteUrl doOnError", it)
                if (it is CollabAccountException) {
                    Log.e(TAG, "getInviteUrl doOnError disconnectAccount(it.accountId)")
                    disconnectAccount(it.accountId).subscribe({ }, { e -> Log.e(TAG, "disconnectAccount failed", e) })
                }
            }

    override fun getConferenceConfig (): Single<ConferenceConfig> =
        getMyConferenceIds()
            .flatMap { conferenceApi.getConferenceConfig(it.first, it.second) }
            .observeOn(schedulers.computation())
            .map { it.copy(data = ConferenceConfig(it.data, it.accountId)) }
            .compose(disconnectAndCarry())

    /**
     * This does not compose disconnectAndCarry, so after success the account stays enabled and
     * stays in connectedAccounts, and no timeout applies.
     */
    override fun getConferenceConfigWithEnabledAcc (): Single<ConferenceConfig> =
            getMyConferenceIds()
                    .flatMap { conferenceApi.getConferenceConfig(it.first, it.second) }
                    .observeOn(schedulers.computation())
                    .map { ConferenceConfig(it.data, it.accountId) }

    override fun setConferenceConfig(config: ConferenceConfig): Completable =
        getMyConferenceIds()
            .flatMap {
                // convertToRequest splits the config into the values and flags that the SDK setter
                // takes.
                val (values, flags) = config.convertToRequest()
                val event = EventHolder(it.first, it.second, config)
                val setterTask = conferenceApi.setConferenceConfig(
                    event.accountId,
                    event.conferenceId,
                    values,
                    flags,
                )
                // The Completable becomes a Single that emits the holder, so disconnectAndCarry
                // can read accountId and pass the config through; ignoreElement then drops the
                // config.
                return@flatMap setterTask.toSingleDefault(event)
            }
            .compose(disconnectAndCarry())
            .doOnError {
                Log.e(TAG, "setConferenceConfig doOnError", it)
                if (it is CollabAccountException) {
                    disconnectAccount(it.accountId).subscribe({ }, { e -> Log.e(TAG, "disconnectAccount failed", e) })
                }
            }
            .ignoreElement()

    override fun disconnectAll() {
        // Iterating a synchronizedSet needs the set's own lock, so a copy is taken under the lock.
        // Each disconnect then blocks for up to DEATH_TIMEOUT seconds, and any error or timeout is
        // swallowed.
        synchronized(connectedAccounts) { connectedAccounts.toList() }.mapNotNull {
                try {
                    Log.d(TAG, "disconnectAll()")
                    disconnectAccount(it).ignoreElement().blockingGet(DEATH_TIMEOUT, TimeUnit.SECONDS)
                } catch (e: Throwable) { //any error in disconnect
                    // ignored
                    Unit
                }
            }
            // Ids are cleared even when their disconnect failed or timed out.
            connectedAccounts.clear()
    }

    /**
     * The timeout covers everything upstream, including account registration. On success the
     * account in the holder is disabled and deleted, and holder.data is emitted. Any error,
     * including the timeout, runs disconnectAll, which blocks the thread that delivers the error.
     */
    private fun <T> disconnectAndCarry(): SingleTransformer<EventHolder<T>, T> =
        SingleTransformer { single ->
            single
                .timeout(CONFERENCE_TIMEOUT, TimeUnit.SECONDS, schedulers.computation())
                .flatMap { holder ->
                    Log.d(TAG, "disconnectAndCarry vccs acc = " + holder.accountId + "conference id = " + holder.conferenceId)
                    disconnectAccount(holder.accountId, carryData = holder.data)
                }
                .doOnError {
                    Log.e(TAG, "disconnectAndCarry error: $it" )
                    disconnectAll()
                }
        }

    /**
     * For example, conferences [7, 9] on account 3 give Pair(3, 7). An empty list makes filter
     * complete empty, and toSingle then fails with NoSuchElementException. The account is left
     * connected, so disconnecting it is up to the caller.
     */
    private fun getMyConferenceIds () : Single<Pair<Int, Int>> =
        getConnectedAccountId(true)
            .observeOn(schedulers.io())
            .flatMap { conferenceApi.getConferenceList(it) }
            .observeOn(schedulers.computation())
            .map { findMyConferences(it) }
            .filter { it.data.isNotEmpty() }
            .map { Pair(it.accountId, it.data[0].id.toInt()) }
            .toSingle()
            .observeOn(schedulers.io())

    /**
     * [errorOnFlakyNetwork]: if true throws exception when the account goes to
     * an unregistering or unregistered state, else such states are skipped.
     */
    private fun getConnectedAccountId(errorOnFlakyNetwork: Boolean): Single<Int> =
        Single
            .fromCallable { entityManager.createCollabAccount(null) }
            .subscribeOn(schedulers.computation())
            .map { account ->
                val id = accountsApi.createAccount()
                Log.d(TAG, "Vccs account created with id: $id")
                // check throws IllegalStateException before the id is added to connectedAccounts.
                check(id != CollabAccountsSdkApi.K_ERROR) { "Collab account not created" }
                account.apply {
                    this.id = id
                    // The id is recorded before enabling, so disconnectAll can reach the account
                    // even if it never registers.
                    connectedAccounts.add(id)
                    Log.d(TAG, "Vccs account list id: $connectedAccounts")
                }
            }
            .map { account ->
                check(accountsApi.updateAccount(account.id, account.sdkSettings))
                { "Collab account settings not updated"}
                Log.d(TAG, "Vccs account updated with id: ${account.id}")
                account
            }
            .observeOn(schedulers.io())
            .flatMapObservable { accountsApi.enableAccount(it.id) }
            .observeOn(schedulers.computation())
            .distinctUntilChanged { left, right -> left.newState == right.newState }
            .filter {
                Log.d(TAG, "Vccs account new state: " + it.newState + " old state: " + it.oldState)
                // With errorOnFlakyNetwork, an unregistering or unregistered state throws
                // CollabAccountException carrying the handle. Otherwise only REGISTERED passes,
                // firstElement takes the first one, and a stream that ends before registration
                // makes toSingle fail.
                val isFailingState = EAccountState.UNREGISTERING.stateId == it.newState
                        || EAccountState.UNREGISTERED.stateId == it.newState
                if (errorOnFlakyNetwork && isFailingState) {
                    Log.e(TAG, "Vccs account errorOnFlakyNetwork && isFailingState")
                    throw CollabAccountException(
                        it.vccsAccountHandle,
                        "Collab account disconnected"
                    )
                } else {
                    Log.d(TAG, "Vccs account registered")
                    return@filter EAccountState.REGISTERED.stateId == it.newState
                }
            }
            .map{ it.vccsAccountHandle }
            .firstElement()
            .toSingle()


    /**
     * Used when there is no result to pass through, as in disconnectAll and the error handlers.
     */
    private fun disconnectAccount(id: Int): Single<Any> = disconnectAccount(id, Any())

    /**
     * Waits for the UNREGISTERED state, removes the handle from connectedAccounts, deletes the
     * account, and emits carryData. If the state stream ends without UNREGISTERED, toSingle fails.
     */
    private fun <T> disconnectAccount(id: Int, carryData: T): Single<T> =
        accountsApi.disableAccount(id)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.io())
            .filter { Log.d(TAG, "disconnectAccount Vccs account $id new state: " + it.newState + " old state: " + it.oldState + " reason: " + it.reason)
                EAccountState.UNREGISTERED.stateId == it.newState
            }
            .observeOn(schedulers.computation())
            .map {
                Log.d(TAG, "disconnectAccount Vccs account: " + it.vccsAccountHandle)
                Log.d(TAG, "disconnectAccount with active acc connectedAccounts: $connectedAccounts")
                connectedAccounts.remove(it.vccsAccountHandle)
                Log.d(TAG, "disconnectAccount connectedAccounts: $connectedAccounts")
                it.vccsAccountHandle
            }
            .map {
                Log.d(TAG, "disconnectAccount Account delete id: $id")
                // A failed delete throws, and by this point the handle has already been removed
                // from connectedAccounts.
                if (!accountsApi.deleteAccount(it)) {
                    Log.d(TAG, "disconnectAccount Account not deleted")
                    throw IllegalStateException("Account not deleted")
                }
                Log.d(TAG, "disconnectAccount Account deleted")
                return@map carryData
            }
            .firstElement().toSingle() // error if no any
}
