/*
 * Turns account-list changes and registration or channel state changes from IAccounts into streams
 * of snapshots of all accounts plus the primary account. Each observer callback pushes a signal
 * into an RxJava processor and, from a launched coroutine, into a shared flow. Both streams
 * debounce signals for 20 ms and read the current accounts only when mapping, so a burst of
 * changes yields one snapshot. Both sources start out holding one signal, so a new subscriber gets
 * an initial snapshot without waiting for a change.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class AccountsFlowable(private val accounts : IAccounts, private val scope: CoroutineScope) {

    class Data(val accounts: List<Account>, val primaryAccount: Account?)

    /**
     * toSerialized lets observer callbacks on different threads call onNext concurrently while
     * delivering the signals one at a time.
     */
    private val processor = BehaviorProcessor.createDefault(GenericSignal).toSerialized()
    /**
     * With replay 1 and DROP_OLDEST only the newest signal is kept, so emit never suspends;
     * tryEmit seeds the replayed signal that gives collectors their first snapshot.
     */
    private val mutableSharedFlow = MutableSharedFlow<GenericSignal>(replay = 1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST).apply { this.tryEmit(GenericSignal)}

    private val accountsChangeObserver =  object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            processor.onNext(GenericSignal)
            scope.launch {
                mutableSharedFlow.emit(GenericSignal)
            }
        }
    }
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            processor.onNext(GenericSignal)
            scope.launch {
                mutableSharedFlow.emit(GenericSignal)
            }
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            processor.onNext(GenericSignal)
            scope.launch {
                mutableSharedFlow.emit(GenericSignal)
            }
        }
    }

    /**
     * Observers attach as soon as the object is built, so changes are tracked even before anyone
     * subscribes.
     */
    init {
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountStateObserver)
    }

    /**
     * Each access builds a new chain; debounce times on the computation scheduler, and
     * onBackpressureLatest keeps only the newest snapshot for a slow subscriber.
     */
    val flowable: Flowable<Data> get() = processor
        .debounce(20, TimeUnit.MILLISECONDS, Schedulers.computation())
        .map { Data(accounts.accounts, accounts.primaryAccount) }
        .onBackpressureLatest()

    /**
     * debounce(20) is in milliseconds, and the map runs in the collector's coroutine context.
     */
    val stateFlow: Flow<Data> get() = mutableSharedFlow
        .debounce(20)
        .map { Data(accounts.accounts, accounts.primaryAccount) }
}
