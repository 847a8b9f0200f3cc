/*
 * Follows the accounts and the push-to-talk switch, and moves the SDK's push-to-talk service to
 * the account that should carry it. Each combined emission is handled on the executor by use(),
 * which stops the old service, starts the new one and then publishes the status. The SDK handler
 * forwards session events to the listener on that same executor, so listener calls and account
 * changes run in the executor's order. Answers to endpoint queries go to the debug text instead.
 */
package com.lanvino.common.pushtotalk

import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.handler.CpPushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Log
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.rx2.asFlowable

/**
 * The SDK's push-to-talk service, started on the first SIP account that can place calls while push-to-talk is on,
 * and stopped when there is none or push-to-talk goes off. Sessions are created on it; its session events reach the
 * session listener on [executor].
 */
class PttService(accountsFlowable: AccountsFlowable, pushToTalk: PushToTalk, private val executor: Executor, private val pttDebug: PttDebug) {
    enum class Status { Disabled, Ready }

    data class ServiceStatus(val status: Status, val account: Account?)

    interface ISessionCallbacks {
        fun onPttSessionStateChanged(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttSessionStateChangedEvent)
        fun onPttIncomingCall(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttIncomingCallEvent)
        fun onPttSessionError(cpPushToTalk: CpPushToTalk, data: PushToTalkEvents.PttSessionErrorEvent)
    }

    private val status = MutableStateFlow(ServiceStatus(Status.Disabled, null))
    /**
     * There is only one listener, and a later call replaces it. Events that arrive before one is
     * set are dropped by the null checks in the handler.
     */
    private var listener: ISessionCallbacks? = null
    /** The service last started; a stopped one creates only unusable sessions (handle 0). */
    private var api: CpPushToTalkApi? = null

    val serviceStatusStateFlow: StateFlow<ServiceStatus> = status

    val serviceReady: Boolean
        get() = status.value.status == Status.Ready

    fun setSessionCallbackListener(listener: ISessionCallbacks) {
        this.listener = listener
    }

    /**
     * use() never clears api, so this throws only before the first service has started; after a
     * stop it still uses the last api.
     */
    fun createPttSession(): CpPushToTalk = api!!.createSession()

    /** The answer goes to the debug text. */
    fun queryEndpoints() {
        api?.queryEndpointList()
    }

    private val handler = object : CpPushToTalkHandler {
        override fun onPttIncomingCall(session: CpPushToTalk, event: PushToTalkEvents.PttIncomingCallEvent) =
            executor.execute { listener?.onPttIncomingCall(session, event) }

        override fun onPttSessionStateChanged(session: CpPushToTalk, event: PushToTalkEvents.PttSessionStateChangedEvent) =
            executor.execute { listener?.onPttSessionStateChanged(session, event) }

        override fun onPttSessionError(session: CpPushToTalk, event: PushToTalkEvents.PttSessionErrorEvent) =
            executor.execute { listener?.onPttSessionError(session, event) }

        override fun onPttQueryEndpointsResponse(api: CpPushToTalkApi, event: PushToTalkEvents.PttQueryEndpointsResponseEvent) =
            pttDebug.setEndpoints(event.endpoints)
    }

    init {
        Flowables.combineLatest(accountsFlowable.flowable, pushToTalk.isEnabledStateFlow.asFlowable())
            .observeOn(Schedulers.from(executor))
            .subscribe({ (data, enabled) -> use(if (enabled) data.accounts.firstOrNull { it.isReadyToPlaceCall } else null) },
                { Log.fail(TAG, it) })
    }

    private fun use(account: Account?) {
        val newApi = account?.sdkSipAccount?.let { CpPushToTalkApi.get(it) }
        // The last api counts as current only while the status is Ready, so a service that is
        // already stopped is not stopped again.
        val current = api.takeIf { serviceReady }
        // Compared by identity, so nothing is restarted when get() hands back the object that is
        // already running.
        if (newApi !== current) {
            Log.d(TAG, "Service moves from ${current?.account} to ${newApi?.account}")
            // The handler is removed after stopping and added before starting, so events raised by
            // the start reach it.
            current?.run { stopService(); removeHandler(handler) }
            newApi?.run { addHandler(handler); startService() }
            if (newApi != null) api = newApi
        }
        // For example, turning push-to-talk off gives null: the old service is stopped, api is
        // kept, and the status becomes Disabled with no account.
        status.value = if (newApi == null) ServiceStatus(Status.Disabled, null) else ServiceStatus(Status.Ready, account)
    }

    private companion object {
        const val TAG = "PttService"
    }
}
