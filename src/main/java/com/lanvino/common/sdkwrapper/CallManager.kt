package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.ICallManagerObserver.ECallListChangeType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * The calls of the app's accounts: one [CallData] per SDK conversation, from its first event until it ends. It
 * listens to the calls of each account once it registers. SDK events arrive on the SDK's thread, where the call data is
 * updated and the observers hear of it. Operations on a call that does not exist, or whose state does not allow
 * them, return false.
 */
class CallManager(private val phone: SipPhone, private val accounts: IAccounts) : IObservable<ICallManagerObserver> {
    private val observers = SyncObservableDelegate<ICallManagerObserver>()
    private val callMap = LinkedHashMap<Int, CallData>()
    private val conversations = HashMap<Int, SipConversation>()
    private val announced = HashSet<Int>()
    private val listenedTo = HashSet<SipAccount>()

    private val conversationHandler = object : SipConversationHandler {
        override fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent) =
            onEvent(conversation, event)
    }

    private val accountsObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (state == ERegistrationState.Registered) listenTo(account)
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(accountsObserver)
        accounts.accounts.forEach { listenTo(it) }
    }

    override fun attachWeakObserver(observer: ICallManagerObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: ICallManagerObserver) = observers.detachObserver(observer)

    /** The calls, oldest first; one that just ended is still there, disconnected, while its removal is told. */
    val calls: List<CallData> get() = synchronized(this) { callMap.values.toList() }

    fun getCall(callId: Int): CallData? = synchronized(this) { callMap[callId] }

    /**
     * Places a call from [account] to [address] ("bob", "sip:bob@example.com"). Null when the account's SDK account is
     * not registered. The call shows up (Added) with its first event.
     */
    fun placeCall(account: Account, address: String, displayName: String?, vccsCall: Boolean, videoCall: Boolean): CallData? {
        val sdkAccount = SipAccountApi.get(phone).findAccount(account.userAtDomain) ?: return null
        listenTo(sdkAccount)
        val conversation = SipConversationApi.get(sdkAccount).createConversation(address)
        val data = CallData(conversation.handle(), account, conversation.remoteAddress,
            displayName?.takeIf { it.isNotBlank() } ?: conversation.remoteAddress.substringBefore('@'),
            false, vccsCall, videoCall, ECallStates.STATE_CALLING)
        synchronized(this) {
            callMap[data.callId] = data
            conversations[data.callId] = conversation
        }
        conversation.start()
        return data
    }

    fun answer(callId: Int): Boolean = conversation(callId)?.accept() ?: false

    fun reject(callId: Int): Boolean = conversation(callId)?.reject() ?: false

    fun end(callId: Int): Boolean = conversation(callId)?.end() ?: false

    /** Holds or resumes the call; until the SDK tells it is held, the call is about to be held. */
    fun hold(callId: Int, hold: Boolean): Boolean {
        val conversation = conversation(callId) ?: return false
        val data = getCall(callId) ?: return false
        if (hold) data.isAboutToBeHeld = true
        val done = if (hold) conversation.hold() else conversation.unhold()
        if (!done) data.isAboutToBeHeld = false
        return done
    }

    fun sendDtmf(callId: Int, digits: String): Boolean = conversation(callId)?.sendDtmf(digits) ?: false

    /** Hands the other side of the call over to [address] (blind transfer); the call ends. */
    fun transfer(callId: Int, address: String): Boolean = conversation(callId)?.transfer(address) ?: false

    fun setMuted(callId: Int, muted: Boolean): Boolean = conversation(callId)?.setMuted(muted) ?: false

    /** Asks for the call's media statistics; the observers get them (null for a call that is gone). */
    fun updateCallStatistics(callId: Int) {
        val statistics = conversation(callId)?.statistics()
        observers.notifyObservers { it.onCallStatisticsUpdated(callId, statistics) }
    }

    /** Marks the calls as merged into one conference, or not. */
    fun setInConference(callIds: Collection<Int>, inConference: Boolean) {
        callIds.mapNotNull { getCall(it) }.forEach { it.inConference = inConference }
    }

    /** Stops listening; the calls stay as they are. */
    fun destroy() {
        accounts.detachStateObserver(accountsObserver)
        synchronized(this) {
            listenedTo.forEach { SipConversationApi.get(it).removeHandler(conversationHandler) }
            listenedTo.clear()
        }
    }

    private fun conversation(callId: Int): SipConversation? = synchronized(this) { conversations[callId] }

    /** Listens to the calls of the account's SDK account, while that is registered. */
    private fun listenTo(account: Account) {
        SipAccountApi.get(phone).findAccount(account.userAtDomain)?.let { listenTo(it) }
    }

    private fun listenTo(sdkAccount: SipAccount) = synchronized(this) {
        if (listenedTo.add(sdkAccount)) SipConversationApi.get(sdkAccount).addHandler(conversationHandler)
    }

    private fun onEvent(conversation: SipConversation, event: SipConversation.StateChangedEvent) {
        val id = conversation.handle()
        val (data, added) = synchronized(this) {
            val known = callMap[id]
            val data = known ?: CallData(id, appAccount(conversation.account), conversation.remoteAddress,
                conversation.remoteDisplayName.ifBlank { conversation.remoteAddress.substringBefore('@') },
                conversation.isIncoming, false, false, ECallStates.STATE_INCOMING).also {
                callMap[id] = it
                conversations[id] = conversation
            }
            data to announced.add(id)
        }
        val previousMuted = data.isMuted
        data.callState = when (event.state) {
            SipConversation.State.Idle, SipConversation.State.Dialing -> ECallStates.STATE_CALLING
            SipConversation.State.RemoteRinging -> ECallStates.STATE_EARLY
            SipConversation.State.LocalRinging -> ECallStates.STATE_INCOMING
            SipConversation.State.Connected, SipConversation.State.Held -> ECallStates.STATE_CONFIRMED
            SipConversation.State.Ended -> ECallStates.STATE_DISCONNECTED
        }
        if (data.callState == ECallStates.STATE_CONFIRMED && data.connectTime == 0L) data.connectTime = System.currentTimeMillis()
        data.onHold = event.localHold
        data.remoteHold = event.remoteHold
        data.isAboutToBeHeld = false
        data.isMuted = event.muted
        Log.d(TAG, "$data hold ${event.localHold}/${event.remoteHold} muted ${event.muted}")
        val type = when {
            event.state == SipConversation.State.Ended -> {
                data.endCode = event.endCode
                data.endedByRemote = event.byRemote
                ECallListChangeType.Removed
            }
            added -> ECallListChangeType.Added
            else -> ECallListChangeType.Updated
        }
        if (previousMuted != data.isMuted) observers.notifyObservers { it.onMediaStatusUpdated(id, ICallManagerObserver.EMediaType.Audio) }
        observers.notifyObservers { it.onCallListChanged(id, type) }
        // An ended call stays listed (disconnected) while the observers hear of its removal.
        if (type == ECallListChangeType.Removed) synchronized(this) {
            callMap.remove(id)
            conversations.remove(id)
            announced.remove(id)
        }
    }

    private fun appAccount(sdkAccount: SipAccount): Account? =
        accounts.accounts.firstOrNull { it.userAtDomain.equals(sdkAccount.address, ignoreCase = true) }

    companion object {
        private const val TAG = "CallManager"
    }
}
