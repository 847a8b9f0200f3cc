package com.lanvino.common.controller.collaboration

import android.content.Context
import android.util.SparseArray
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.impl.CollabAccountsSdkApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.SipVccsConferenceApiImpl
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.SchedulerProviderProduction
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

class CollaborationController {

    var conferenceChatInfo: CollabXmppChatInfo? = null
        private set
    var isCollabStatusConnecting = false
        private set
    var isParticipantKicked = false
        private set
    var lastMonitoredConference: SimpleVccsConference? = null
        private set
    private var mAccountTrackerDisposable: Disposable? = null
    private var mAccountsApi: CollabAccountsSdkApi? = null
    private var mEntityManager: ConferenceEntityManagerImpl? = null
    private var mKeepCollabOverlayScreen = false
    private var mLeaveConferenceInProgress = false
    private var mLoadingCollabHostConferenceLink = false
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails>? = null
    private var mRxApi: ReactiveCollabApi? = null
    private var mUrlDisposable: Disposable? = null
    private var mVccsAccount: SimpleVccsAccount? = null
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    var monitoredConference: SimpleVccsConference? = null
        private set
    private val mContext: Context
    private val mSettingsC: Settings
    private val mAccountsC: IAccounts
    val voiceActivityChangeList: SparseArray<VccsConference.OnVoiceActivityChanged>
    private val mProvisioningCtrlObserver: IProvisioningObserver
    private val mConferenceListener: SipVccsConferenceHandler

    val chatApi: ChatApi
        get() = BriaGraph.getChatApi()

    private fun setCollabHostConferenceLink() {
        // This throws if the setting is null. An empty URL skips the request and leaves the stored
        // host link unchanged.
        val url = mSettingsC.getStr(ESetting.VccsUrl)!!
        if (!url.isEmpty()) {
            Log.d("CollaborationController", "setCollabHostConferenceLink: request collab host conference link")

            // Only one invite-URL request may run at a time. The flag is set on subscribe and
            // cleared in both the success and the error handler, so a failed request never blocks
            // later calls.
            if (mLoadingCollabHostConferenceLink) {
                Log.w("CollaborationController", "setCollabHostConferenceLink: waiting to get collab host link...")
                return
            }

            mUrlDisposable?.let {
                Log.d("CollaborationController", "setCollabHostConferenceLink: mUrlDisposable.dispose();")
                // Disposing the earlier subscription stops its handlers from overwriting the link
                // after a newer request has been issued.
                it.dispose() // dispose previous request
            }

            mRxApi?.let {
                mUrlDisposable = it.getInviteUrl()
                        .doOnSubscribe { _ -> mLoadingCollabHostConferenceLink = true }
                        .subscribe({ (hostUrl) ->
                            mSettingsC.set(ESetting.CollabHostConferenceLink, hostUrl)
                            mLoadingCollabHostConferenceLink = false
                            Log.d("CollaborationController", "CollabHostConferenceLink is set, host url:" + hostUrl)
                        },
                                { error ->
                                    mLoadingCollabHostConferenceLink = false
                                    // Only NoSuchElementException, meaning no URL came back,
                                    // clears the stored host link. Any other error keeps the last
                                    // known link.
                                    if (error is NoSuchElementException) {
                                        mSettingsC.set(ESetting.CollabHostConferenceLink, "")
                                        Log.d("CollaborationController", "Set empty host url")
                                    }
                                    Log.w("CollaborationController", "Host url is empty, error: $error")
                                })
            } ?: Log.e("CollaborationController", "onProvisioningStateChanged: sip stack not yet initialized")
        }
    }

    fun onStackManagerInitialized(stackManager: SipStackManager) {
        // These casts throw if the stack's phone is not a SipPhone.
        val vccsAccountsApi = SipVccsAccountApi.get((stackManager.sipPhone as SipPhone))
        mAccountsApi = CollabAccountsSdkApiImpl(vccsAccountsApi)
        mVccsConferenceApiOld = SipVccsConferenceApi.get((stackManager.sipPhone as SipPhone))
        mVccsConferenceApiRx = SipVccsConferenceApiImpl(mVccsConferenceApiOld)
        val entityManager = ConferenceEntityManagerImpl(this.mContext, this.mSettingsC, this.mAccountsC, SipAccountApi.get((stackManager.sipPhone as SipPhone)),
                { stackManager.sipPhone as SipPhone })
        this.mEntityManager = entityManager
        mRxApi = ReactiveCollabApiImpl(mAccountsApi as CollabAccountsSdkApiImpl, mVccsConferenceApiRx as SipVccsConferenceApiImpl, entityManager, SchedulerProviderProduction())
        Log.d("CollaborationController", "VCCS conference API is " + (if (mVccsConferenceApiOld == null) "" else "not ") + "null.")
        // Disposing the earlier tracker matters when the stack is initialized again, so two
        // account streams never drive the same state.
        dispose(mAccountTrackerDisposable)
        mAccountTrackerDisposable = (mAccountsApi as CollabAccountsSdkApiImpl).observeAccounts()
                .doOnError { error ->
                    val account = mVccsAccount ?: return@doOnError
                    // This runs before retry(), so each error is handled once and the account
                    // stream is then resubscribed. Errors never reach the final error consumer.
                    Log.fail("CollaborationController", "Debug: vccs Collab account error: " + error.message, error)

                    // Only an error for the current collab account removes it and reports a
                    // connection issue. Errors for other account ids are logged and nothing else.
                    if (error is CollabAccountException) {
                        val collabAccountException = error
                        val id = collabAccountException.getAccountId()
                        if (account != null && account!!.getId() == id) {
                            Log.w("CollaborationController", "Debug: vccs Current account id: " + account!!.getId() + "  error state is " + account!!.getState())
                            removeAccount(account!!.getId())
                            fireOnCollabError(R.string.tCollab_Error_ConnectionIssues)
                        }
                    }
                }
                .retry()
                .doOnNext { event ->
                    Log.d("CollaborationController", "Debug: Collab account " + event.vccsAccountHandle + " state changed: " + EAccountState.findState(event.newState) + ", reason: " + event.reason)

                    val account = mVccsAccount ?: return@doOnNext
                    if (account != null && account!!.getId() == event.vccsAccountHandle) {
                        // reason code sent when the host removes this participant
                        if (event.reason == 4104) {
                            Log.d("CollaborationController", "host removed you from the conference")
                            Log.d("CollaborationController", "event.getVccsAccountHandle() " + event.vccsAccountHandle)
                            Log.d("CollaborationController", "event.getOldState() " + EAccountState.findState(event.oldState))
                            Log.d("CollaborationController", "event.getNewState() " + EAccountState.findState(event.newState))
                            // Reason 4104 is handled here, before filter and debounce, so a kick
                            // is never lost when a later state event arrives within 50 ms.
                            mKeepCollabOverlayScreen = true
                            isParticipantKicked = true
                            fireOnSelfKicked()
                            // The flag takes leaveConference's result, so repeated kick events
                            // start at most one leave.
                            if (!mLeaveConferenceInProgress) {
                                mLeaveConferenceInProgress = leaveConference(true)
                            }
                        }
                    }
                }
                .filter{ x -> x.vccsAccountHandle == (if (mVccsAccount != null) mVccsAccount!!.getId() else -1)}
                .debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { event ->
                            val state = EAccountState.findState(event.newState)
                            Log.i("CollaborationController", "Debug: Collab account " + event.vccsAccountHandle + " state is now " + state + ", reason: " + event.reason)

                            // This runs on the main thread after the debounce, so only the last
                            // state in each 50 ms burst arrives. The account is checked again
                            // because it may have been replaced or removed in the meantime.
                            val account = mVccsAccount ?: return@subscribe
                            if (account != null && account!!.getId() == event.vccsAccountHandle) {
                                // The stored state is updated before the callbacks run, so they
                                // see the new state.
                                account!!.state = state
                                if (state === EAccountState.REGISTERED) {
                                    onPersistentAccountRegistered()
                                } else if (state === EAccountState.UNREGISTERED) {
                                    onPersistentAccountUnregistered()
                                }
                            }
                        }
                ) { e -> Log.fail("CollaborationController", e) }

        // The provisioning observer is attached only when the collab feature is enabled. If login
        // has already happened, the link is requested now instead of waiting for a provisioning
        // state change.
        if (isCollabFeatureEnabled) {
            //Listen for provision login
            BriaGraph.getProvisioning().attachObserver(mProvisioningCtrlObserver)
            if (BriaGraph.getProvisioning().loginState === EProvisioningState.LoggedIn) {
                Log.d("CollaborationController", "onStackManagerInitialized: " + "check and update collab host conference link: "
                        + mSettingsC.getStr(ESetting.CollabHostConferenceLink))
                setCollabHostConferenceLink()
            }
        }
    }

    /**
     * This throws if it is called before onStackManagerInitialized has created the API.
     */
    fun rx(): ReactiveCollabApi {
        return mRxApi!!
    }

    private fun onPersistentAccountRegistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount!!.getId()
        Log.d("CollaborationController", "onPersistentAccountRegistered: " + "mVccsConferenceApi.addHandler accID= "
                + accountId)
        // The conference handler is added before the list query, so the handler is already
        // registered when the list response arrives.
        mVccsConferenceApiOld!!.addHandler(accountId, mConferenceListener)
        if (null == monitoredConference) {
            Log.d("CollaborationController", "onPersistentAccountRegistered: mMonitoredConference == null ")
        } else {
            // we have an active conference
            if (monitoredConference!!.getDetails() != null) {
                // The pending action is set only for a monitored conference whose details are
                // known. It refreshes those details and subscribes again.
                mPendingAction = Consumer { response ->
                    monitoredConference!!.setUnsubscribed(false)
                    monitoredConference!!.setDetails(response!!)
                    subscribeToConference()
                }
            }
        }
        // The query is sent whether or not a conference is monitored.
        mVccsConferenceApiOld!!.QueryConferenceList(accountId)
    }

}
