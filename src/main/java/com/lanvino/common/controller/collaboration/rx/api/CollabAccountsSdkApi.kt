package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.SipVccsAccountApi
import io.reactivex.Observable

/**
 * The SDK's VCCS (conference server) accounts, with Rx streams of an account's state changes. A stream ends with a
 * CollabAccountException when the account fails.
 */
interface CollabAccountsSdkApi {
    fun createAccount(): Int

    fun updateAccount(id: Int, settings: SipVccsAccountApi.Settings): Boolean

    /** Registers the account: at once when [now], else when the returned stream of its state changes is subscribed. */
    fun enableAccount(id: Int, now: Boolean = false): Observable<SipVccsAccountApi.StateChangedEvent>

    /** Unregisters the account, as [enableAccount] registers it; the stream ends at once when there is nothing to unregister. */
    fun disableAccount(id: Int, now: Boolean = false): Observable<SipVccsAccountApi.StateChangedEvent>

    fun deleteAccount(id: Int): Boolean

    /** The server and subscription code of a join link, or null. */
    fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult?

    companion object {
        /** No account. */
        const val K_ERROR = -1
    }
}
