/*
 * Wraps the SDK's VCCS account API. Every state stream is built by changes, which registers an SDK
 * handler for as long as the stream lives. request adds the enable or disable call. A stream emits
 * non-failure state changes of its account, fails on STATE_FAILURE, and completes only when the
 * SDK call returns false. Otherwise it runs until disposed.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsAccountApi.StateChangedEvent
import com.counterpath.sdk.handler.SipVccsAccountHandler
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/** The SDK's VCCS accounts; the state streams deliver on the SDK's thread. */
class CollabAccountsSdkApiImpl(private val api: SipVccsAccountApi) : CollabAccountsSdkApi {
    /** The state changes of every VCCS account, until one fails. */
    fun observeAccounts(): Observable<StateChangedEvent> = changes(null) {}

    override fun createAccount(): Int = api.create()

    override fun updateAccount(id: Int, settings: SipVccsAccountApi.Settings): Boolean = api.configure(id, settings)

    override fun enableAccount(id: Int, now: Boolean) = request(id, now) { api.enable(id) }

    override fun disableAccount(id: Int, now: Boolean) = request(id, now) { api.disable(id) }

    override fun deleteAccount(id: Int): Boolean = api.destroy(id)

    override fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult? = api.crackVCCSURL(url)

    /**
     * Example traces: with now true, the call runs at once, before anyone subscribes. If it
     * returns false, the stream completes as soon as it is subscribed. If it returns true, the
     * stream stays open, but state changes fired before subscription are missed. With now false,
     * the call runs only at subscription, after the handler is added, so no change is missed.
     */
    private fun request(id: Int, now: Boolean, call: () -> Boolean): Observable<StateChangedEvent> {
        val done = now && !call()
        return changes(id) { if (done || (!now && !call())) it.onComplete() }
    }

    /** The state changes of account [id] (of all when null); [start] runs once the stream listens. */
    private fun changes(id: Int?, start: (ObservableEmitter<StateChangedEvent>) -> Unit): Observable<StateChangedEvent> =
        Observable.create { emitter ->
            val handler = object : SipVccsAccountHandler {
                // Runs on the SDK thread. When id is null, every account's events pass.
                override fun onAccountStateChanged(api: SipVccsAccountApi, event: StateChangedEvent) {
                    if (id != null && event.vccsAccountHandle != id) return
                    if (event.newState == SipVccsAccountApi.STATE_FAILURE) {
                        // Uses tryOnError so that a second failure after the stream has ended is
                        // dropped instead of being reported as undeliverable. The error ends the
                        // stream, which also triggers the cancellable that removes the handler.
                        emitter.tryOnError(CollabAccountException(event.vccsAccountHandle, "VCCS account failed, reason ${event.reason}"))
                    } else {
                        emitter.onNext(event)
                    }
                }
            }
            // Adds the handler before start runs, so state changes caused by the enable or disable
            // call are caught. The handler is removed when the stream is disposed, errors or
            // completes.
            api.addHandler(handler)
            emitter.setCancellable { api.removeHandler(handler) }
            start(emitter)
        }
}
