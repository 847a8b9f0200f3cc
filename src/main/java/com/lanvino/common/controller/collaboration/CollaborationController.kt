/*
 * Runs one collaboration conference at a time on top of the VCCS SDK. A join request builds a
 * conference model and a VCCS account, and the account's REGISTERED event queries the conference
 * list. List updates run a pending action that fetches connection info and subscribes, and the
 * subscribe reply creates a direct SIP account whose registration dials the bridge. Call events,
 * account state events, SDK conference callbacks and network events all arrive here and change the
 * shared monitoredConference and mVccsAccount fields. Leaving unsubscribes and disables the
 * account, and its UNREGISTERED event deletes it and may start a scheduled conference.
 */
package com.lanvino.common.controller.collaboration

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.SparseArray
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.controller.collaboration.rx.impl.CollabAccountsSdkApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.collaboration.rx.impl.SipVccsConferenceApiImpl
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.SchedulerProviderProduction
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.NoSuchElementException
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Glue between the SDK conference handler, the calls API and account registration. Only one
 * conference (monitoredConference) and one VCCS account (mVccsAccount) are tracked at a time.
 * Every handler below checks both before acting.
 *
 * Drives one collaboration conference at a time: starting it from an optional link, subscribing
 * through the VCCS API, and tearing down the VCCS account once it unregisters, possibly moving on
 * to a scheduled conference afterwards.
 *
 * Tracks one monitored conference and its account. Each setter writes the local model first and
 * then sends a request, keeping one disposable per kind of request so a newer request cancels the
 * older one.
 */
class CollaborationController(
    private val mContext: Context,
    private val mSettingsC: Settings,
    private val mAccountsC: IAccounts,
    private val mPhoneC: PhoneController,
    networkStateReceiver: NetworkStateReceiver,
    private val mCoordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
) {

    /**
     * Observer registry behind every fire* helper. Each helper wraps its callback in
     * notifyObserver, and getObservable hands this same object out so observers can attach to it.
     */
    private val mObservers = SyncObservableDelegate<ICollaborationObserver>()

    private val mNetworkStateReceiver: NetworkStateReceiver = networkStateReceiver

    /**
     * Latest voice activity event per participant handle. Each put replaces the earlier event for
     * the same handle, and destroy clears the whole array.
     */
    private val voiceActivityChangeList = SparseArray<VccsConference.OnVoiceActivityChanged>()

    /**
     * Starts as Optional.missing(), so a new subscriber at once gets either the current chat info
     * or "missing". The delayed XMPP publish in onNewCall fills it, and unregistration or a
     * missing chat account empties it again.
     */
    internal val mCollabXmppChatInfoSubject: BehaviorSubject<Optional<CollabXmppChatInfo>> =
        BehaviorSubject.createDefault(Optional.missing())

    //Current conference
    private var monitoredConference: SimpleVccsConference? = null

    //Current account
    private var mVccsAccount: SimpleVccsAccount? = null

    //Conference APIs
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    /**
     * Reactive wrapper around mVccsConferenceApiOld. Both are assigned together in
     * onStackManagerInitialized and stay null until then. Every `mVccsConferenceApiRx!!` below
     * therefore needs the stack to have been initialized first.
     */
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    /**
     * Builds conference and account models, subscription requests and direct SIP accounts, and
     * looks up the XMPP chat and primary accounts. It is created in onStackManagerInitialized and
     * is also handed to ReactiveCollabApiImpl.
     */
    private var mEntityManager: ConferenceEntityManagerImpl? = null

    //Action to run on the next conference details update
    /**
     * Set by startCollaboration: a link start runs onConferenceDetailsReceived, and a start without
     * a link subscribes directly.
     */
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails>? = null
    /**
     * Null until the first screen share config event arrives. Later events change it in place
     * through updateValues. It is reset to null on unsubscribe, on unsubscribe failure, and when
     * its presenter is no longer found among the participants.
     */
    private var mScreenshareConfig: ScreenShareConfig? = null

    //conference call state
    /**
     * Mirrors the status of connecting to the collaboration server.
     */
    var isCollabStatusConnecting = false
        /**
         * Set true in enableCollabAccount. It is cleared when the conference call arrives in
         * onNewCall, or when disableCollabAccount sends its disable request.
         */
        private set
    /**
     * Holds the result of the most recent leave attempt. While it is true,
     * tryToJoinCollabConference lets a new start through even though a conference call exists,
     * isConferenceLive reports false, and a kick does not trigger a second leave. It is reset by
     * establishConference, by final unregistration with nothing scheduled, and by destroy.
     */
    private var mLeaveConferenceInProgress: Boolean = false
    /**
     * Set true when this participant is kicked or the conference is locked at subscribe time. It
     * is reset by startCollaboration and by the end of any non-VCCS call, and is read through
     * shouldKeepCollabOverlayScreen.
     */
    private var mKeepCollabOverlayScreen: Boolean = false
    /**
     * Chat room identity for the current conference. It is written 1500 ms after the XMPP info
     * arrives and nulled on unregistration, on missing chat account and on destroy. leaveGroupChat
     * uses it to find the room and the guest XMPP account.
     */
    var conferenceChatInfo: CollabXmppChatInfo? = null
        private set

    //Disposable
    private var callsApiDisposable: Disposable? = null
    /**
     * SDK account wrapper used to create, update, enable, disable and delete the VCCS account, and
     * to parse join links. It is null before onStackManagerInitialized, so parseLink and
     * enableCollabAccount need that call to have run.
     */
    private var mAccountsApi: CollabAccountsSdkApi? = null
    private var mRxApi: ReactiveCollabApi? = null
    /**
     * A conference requested while the current one already has details.
     * onPersistentAccountUnregistered promotes it to monitoredConference once the old account is
     * removed, and then establishes it.
     */
    private var mScheduledConference: SimpleVccsConference? = null
    /**
     * Snapshot of monitoredConference taken just before a scheduled conference replaces it on
     * unregistration. Destroy clears it.
     */
    var lastMonitoredConference: SimpleVccsConference? = null
        private set

    /**
     * The last time (in milliseconds) at which mStartCollaboration request was called.
     * Used to prevent double clicking.
     */
    private var mLastStartRequest: Long = 0
    /**
     * Set when the account tracker sees the host-removal reason code. Reset on each accepted
     * startCollaboration.
     */
    var isParticipantKicked = false
        private set

    // Deferred action, run once a host has joined the conference
    private var mPendingActiveConference: Runnable? = null

    // Whether the host conference link is still being loaded.
    private var mLoadingCollabHostConferenceLink = false

    /**
     * The dialSourceConstant of the last accepted start. It is passed to the call methods when the
     * bridge is dialed and emptied when the direct SIP account fails to register.
     */
    private var sourcePath: String? = null
    /**
     * This initializer runs during construction, in declaration order, so any property it reads
     * that is declared below this line still holds its default value.
     */
    private val networkDisposable: Disposable = createNetworkDisposable()
    /**
     * Set by onCallsApiReady when CallsApiExistenceNotifier emits. leaveConference uses it to hang
     * up, and destroy uses it to remove the listener, so both rely on the feature having been
     * enabled at construction.
     */
    private var callsApiImpl: CallsApiImpl? = null

    //region Disposables
    private var mConferenceConnectionInfoDisposable: Disposable? = null
    /**
     * Long-lived subscription to VCCS account state events. It is replaced, after disposing the
     * old one, each time onStackManagerInitialized runs.
     */
    private var mAccountTrackerDisposable: Disposable? = null
    private var mChimeDisposable: Disposable? = null
    private var mKickParticipantDisposable: Disposable? = null
    private var mLockConferenceDisposable: Disposable? = null
    private var mMuteParticipantDisposable: Disposable? = null
    private var mMuteOthersParticipantDisposable: Disposable? = null
    private var mLockBridgeMuteDisposable: Disposable? = null
    private var mSetVideoLayoutDisposable: Disposable? = null
    private var mSetVideoFloorDisposable: Disposable? = null
    private var mXmppAccountInfoDisposable: Disposable? = null
    private var mNetworkRecordingDisposable: Disposable? = null
    private var mSetVideoResolutionDisposable: Disposable? = null
    private var mScreenSharePresenterDisposable: Disposable? = null
    private var mUnsubscribeConferenceDisposable: Disposable? = null
    private var mUrlDisposable: Disposable? = null
    private var mSubscribeConferenceDisposable: Disposable? = null
    private var mRecordingCallDisposable: Disposable? = null
    /**
     * Public and mutable, unlike the other disposables. Destroy disposes whatever it holds.
     */
    var mInitCollabChatDisposable: Disposable? = null
    /**
     * The 1500 ms chat-info timer from onNewCall. It is disposed before each new timer, on
     * unregistration, in leaveConference and in destroy, so a pending publish cannot land after
     * the conference is left.
     */
    private var mXmppInfoDelayDisposable: Disposable? = null

    /**
     * Added to CallsApiImpl by onCallsApiReady. Each callback first checks that collab is
     * available and that the call is a VCCS call, and only then looks at the monitored conference.
     */
    private val mCallsApiListener: ICallsApiListener = object : CallsApiAdapter() {
        // A new VCCS call for the monitored conference marks the connection as done and requests
        // XMPP credentials for the conference chat. The chat account is then chosen and published
        // with a delay.
        override fun onNewCall(newCall: CallInfo, newAndOnlyCall: Boolean) {
            if (!isCollabAvailable()) {
                Log.d(TAG, "Not VCCS-capable, ignoring..")
                return
            }

            if (!newCall.isVccsCall()) {
                return
            }

            if (mVccsAccount == null || monitoredConference == null || monitoredConference!!.getDetails() == null) {
                Log.w(TAG, "No conference active, cannot end subscription")
                return
            }

            // The id is resolved through PhoneController, and the check passes for any VCCS call
            // while the monitored conference has details.
            if (!isConferenceCall(newCall.callId)) {
                return
            }

            //Reset connecting state when new call comes from server
            isCollabStatusConnecting = false

            //If ongoing, dispose
            dispose(mXmppAccountInfoDisposable)

            // Guest mode is chosen when the conference is guest access or the account does not
            // need a login. For example, a guest link gives true, so a temporary XMPP account is
            // built from the event's credentials instead of reusing the entity manager's account.
            val shouldUseGuestMode = monitoredConference!!.isGuestAccess || !mVccsAccount!!.isLoginRequired
            Log.d(TAG, "shouldUseGuestMode: $shouldUseGuestMode")

            //Get new XMPP info
            mXmppAccountInfoDisposable = mVccsConferenceApiRx?.getXmppAccountInfo(
                mVccsAccount?.id ?: -1,
                monitoredConference!!.handle,
                shouldUseGuestMode
            )?.subscribe(
                { holder: EventHolder<*> ->
                    val event = holder.component3() as VccsConference.XMPPAccountInfoEvent
                    // Default chat account. In guest mode it is replaced only if creating the
                    // temporary account succeeds; otherwise it keeps this value, which may be
                    // null.
                    var account: Account? = mEntityManager!!.getXmppChatAccount()
                    if (shouldUseGuestMode) {
                        //Create temporary XMPP account
                        val template = AccountTemplate(
                            "Direct VCCS",
                            mSettingsC.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp)
                        )
                        template[EAccountSetting.AccountName] = "Collab XMPP"
                        template[EAccountSetting.DisplayName] = event.displayName
                        template[EAccountSetting.UserName] = SipAddressUtils.getUser(event.userName)
                        template[EAccountSetting.Password] = event.password
                        template[EAccountSetting.Domain] = event.domain
                        template[EAccountSetting.OutProxy] = event.proxy
                        // The result carries either an error or an account. Only an error-free
                        // result replaces `account` and gets enabled.
                        val cre = mAccountsC.createTemporaryAccount(template)
                        if (cre.error == null) {
                            account = cre.account
                            mAccountsC.enableAccount(account)
                        }
                    }
                    // With no chat account, the chat info is cleared and "missing" is published,
                    // so subscribers drop any chat from an earlier conference.
                    if (account == null) {
                        conferenceChatInfo = null
                        mCollabXmppChatInfoSubject.onNext(Optional.missing())
                        Log.w(TAG, "No valid XMPP account for chat")
                    } else {
                        val xmppChatAccount: Account = account
                        // Chat info is published 1500 ms later on a computation thread. A newer event
                        // replaces any publish still pending.
                        dispose(mXmppInfoDelayDisposable)
                        mXmppInfoDelayDisposable = Observable.timer(1500, TimeUnit.MILLISECONDS, Schedulers.computation())
                            .subscribe { _ ->
                                conferenceChatInfo = CollabXmppChatInfo(xmppChatAccount.id, event.userName)
                                mCollabXmppChatInfoSubject.onNext(Optional.of(conferenceChatInfo!!))
                            }
                    }
                }) { e ->
                if (e is CollabConferenceFailure) {
                    // A CollabConferenceFailure is logged with its reason and surfaced as an XMPP
                    // connection error. Any other throwable only goes to Log.fail.
                    Log.e(TAG, "XMPP failure. Reason: ${e.getFailureReason()}")
                    fireOnCollabError(R.string.tCollab_Error_XmppConnection)
                } else {
                    Log.fail(TAG, e)
                }
            }
        }

        // The end of a non-VCCS call only resets the overlay flag. A VCCS call ending leads to a
        // leave only when it is the call currently found for the conference.
        override fun onCallEnded(endedCall: CallInfo, lastCall: Boolean) {
            if (!isCollabAvailable()) {
                Log.d(TAG, "Not VCCS-capable, ignoring..")
                return
            }

            if (!endedCall.isVccsCall()) {
                mKeepCollabOverlayScreen = false
                return
            }

            if (mVccsAccount == null || monitoredConference == null || monitoredConference!!.getDetails() == null) {
                Log.w(TAG, "No conference active, cannot end subscription")
                return
            }

            // The property scans the live call list. If the ended call has already left that list,
            // conferenceCall is null and nothing further happens.
            val conferenceCall = conferenceCall
            Log.d(TAG, "onCallEnded: Conference call = $conferenceCall, endedCall = $endedCall")
            Log.d(TAG, "onCallEnded: VccsAccount State = " + mVccsAccount!!.state)
            if ((conferenceCall != null) && (endedCall.callId == conferenceCall.callId)) {
                //End subscription
                if (mVccsAccount!!.state == EAccountState.REGISTERED) {
                    setRecordingCall(false)
                    mLeaveConferenceInProgress = leaveConference(true)
                } else {
                    Log.d(TAG, "onCallEnded: vccs acc state is not registered,call force unsubscribe")
                    forceUnsubscribe(null)
                }
            }
        }
    }

    /**
     * On each provisioning state change that ends in LoggedIn, the host conference link is fetched
     * again. Provisioning errors are ignored.
     */
    private val mProvisioningCtrlObserver: IProvisioningObserver = object : IProvisioningObserver {

        override fun onProvisioningStateChanged() {
            if (BriaGraph.provisioning.getLoginState() == EProvisioningState.LoggedIn) {
                Log.d(
                    TAG, "onProvisioningStateChanged: login CollabHostConferenceLink: "
                            + mSettingsC.getStr(ESetting.CollabHostConferenceLink)
                )
                setCollabHostConferenceLink()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) {}
    }

    /**
     * Tracks only the direct SIP account created during subscription. State changes of other
     * accounts, and overall state changes, do nothing here.
     */
    private val mAccountsListener: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(
            account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState
        ) {
            // Without a collab account or a direct account id there is nothing to match, so the
            // event is dropped.
            if (null == mVccsAccount || null == mVccsAccount!!.getDirectAccountId()) {
                return
            }

            // The event must come from the direct account's id and from its SIP channel. Other
            // channels of the same account are ignored.
            if (account.getId() == mVccsAccount!!.getDirectAccountId()!!
                    .toInt() && channelId.getChannel() == ERegistrationChannel.Sip
            ) {
                Log.d(TAG, "onChannelStateChanged Collab: Direct account status changed: $state")
                // Registered and outbound-only registration both dial the bridge, and
                // dialConference's isCalled flag stops a second dial. Any other channel state acts
                // only when the whole account reached RegistrationFailed; intermediate states are
                // ignored.
                when (state) {
                    ESipRegistrationState.Registered, ESipRegistrationState.RegisteredOutboundOnly -> dialConference(
                        account
                    )

                    else -> {
                        if (account.getState() === ERegistrationState.RegistrationFailed) {
                            fireOnCollabConnectionFailed()
                            Log.e(TAG, "Direct account registration failed")
                            // The direct id and number are cleared before deleting the account, so
                            // a later subscribe creates a fresh direct account instead of reusing
                            // the failed one.
                            mVccsAccount!!.setDirectAccountId(null)
                            mVccsAccount!!.setDirectNumber("")
                            sourcePath = ""
                            mAccountsC.deleteAccount(account)
                            leaveConference()
                        }
                    }
                }
            }
        }
    }

    /**
     * SDK conference callbacks. onPersistentAccountRegistered adds this handler per account, and
     * it is removed on unregistration and in removeAccount. Every callback returns 0 to the SDK.
     */
    private val mConferenceListener: SipVccsConferenceHandler = object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {

        override fun onUnsubscribe(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onUnsubscribe: VccsConference.OnUnsubscribe
        ): Int {
            // The event is passed on so forceUnsubscribe can use the account handle it carries.
            return forceUnsubscribe(onUnsubscribe)
        }

        // Even when the server rejects the unsubscribe, the conference is marked unsubscribed and
        // the account disabled, so the session still ends locally. The user sees an error only in
        // debug mode.
        override fun onUnsubscribeFailure(
            api: SipVccsConferenceApi,
            onUnsubscribeFailure: VccsConference.OnUnsubscribeFailure
        ): Int {
            Preconditions.checkNotNull<SipVccsConferenceApi>(
                mVccsConferenceApiOld,
                "Conference API is not available"
            )
            Log.e(
                TAG,
                "Failed to unsubscribe from conference. Reason: ${onUnsubscribeFailure.getUnsubscribeFailureReason()}"
            )
            if (BriaGraph.clientConfig.isDebugMode) {
                fireOnCollabError(R.string.tCollab_Error_UnsubscriptionFailed)
            }

            if (mVccsAccount == null) {
                Log.w(TAG, "Unsubscribe failed from conference with no active account")
            } else {
                Log.d(TAG, "Unsubscribe failed from conference with account ${mVccsAccount!!.displayName}")
            }

            if (monitoredConference == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribeFailure()")
                return 0
            }

            // The true argument is passed the same way on every teardown path in this class.
            ParticipantManager.clear(true)

            mScreenshareConfig = null
            monitoredConference!!.setUnsubscribed(true)

            Log.d(
                TAG, "Disabling account, conference unsubscribe failed for ${mVccsAccount?.username ?: "NULL"}"
            )
            if (mVccsAccount != null)
                disableCollabAccount()
            return 0
        }

        // Reply to QueryConferenceList, sent after each account registration. It copies server
        // details into the monitored conference, runs the pending action once, and then reports
        // the change. An empty list instead falls back to fetching connection info by subscription
        // code.
        override fun onConferenceListUpdated(
            api: SipVccsConferenceApi,
            listUpdated: VccsConference.OnConferenceListUpdated
        ): Int {
            val accountId = listUpdated.getVccsAccountHandle()
            val changes = listUpdated.getConferenceListUpdatedEvent().getConferenceListChange()

            // A list update with no current account is treated as invalid and reported. A
            // mismatched account id is just ignored.
            if (mVccsAccount == null) {
                Log.bug(TAG, "Account [$accountId] is null")
                Log.w(TAG, "Cannot find account with ID $accountId")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                return 0
            }

            if (mVccsAccount!!.id != accountId) {
                Log.d(TAG, "Ignoring conference list update for account $accountId")
                return 0
            }

            // `changes` may be null or empty; both take the else branch below.
            if (changes?.isNotEmpty() == true) {
                var updatedDetails: VccsConference.ConferenceDetails? = null
                // Takes the first change whose details are either socket-moderated or carry the
                // monitored conference id. For example, with changes for ids 5 and 123 and a
                // monitored id of 123, id 123 is chosen unless conference 5 is socket-moderated
                // and therefore matches first.
                updatedDetails = Observable.fromIterable(changes)
                    .filter { change: VccsConference.ConferenceListChange ->
                        change.getConferenceDetails().getSocketModerator() ||
                                change.getConferenceDetails()
                                    .getId() == monitoredConference?.id
                    }
                    .blockingFirst(null)?.getConferenceDetails()
                if (null != updatedDetails) {
                    if (monitoredConference != null) {
                        // Handle and id are both set to the details id. Chime counts as on only
                        // when entry and exit tones are both enabled.
                        monitoredConference!!.setDetails(updatedDetails)
                        monitoredConference!!.setId(updatedDetails.getId())
                        monitoredConference!!.setHandle(updatedDetails.getId())
                        monitoredConference!!.setBridgeSip(updatedDetails.getBridgeNumber())
                        monitoredConference!!.setVideoLayout(updatedDetails.getCurrentVideoLayout())
                        monitoredConference!!.setVideoResolution(updatedDetails.videoResolution())
                        monitoredConference!!.setConferenceLock(updatedDetails.getParticipantLocked())
                        monitoredConference!!.setChime(
                            updatedDetails.getEntryTone() && updatedDetails.getExitTone()
                        )
                        monitoredConference!!.setHost(updatedDetails.getSocketModerator())
                        monitoredConference!!.setIsModerated(updatedDetails.getHosted())
                        monitoredConference!!.setHostInConference(updatedDetails.getHostInConference())
                        // The network recording event fires only when the server value differs
                        // from the local one, so repeated updates with the same value stay silent.
                        if (monitoredConference!!.isNetworkRecording() != updatedDetails.getisRecording()) {
                            monitoredConference!!.setIsNetworkRecording(updatedDetails.getisRecording())
                            fireOnNetworkRecordingChanged(updatedDetails.getisRecording())
                        }
                    }
                    Log.d(TAG, "Executing pending action")

                    // The pending action comes from startCollaboration,
                    // onPersistentAccountRegistered or leaveConference. It runs at most once per
                    // update and is cleared afterwards. Consumer.accept declares Exception, so a
                    // failure is rethrown unchecked.
                    if (mPendingAction != null) {
                        try {
                            mPendingAction!!.accept(updatedDetails)
                            Log.d(TAG, "Pending action executed")
                        } catch (e: Exception) {
                            throw RuntimeException(e)
                        }
                        mPendingAction = null
                    }
                    if (monitoredConference == null) {
                        Log.d(TAG, "Conference is null in host scenario, skipping updates")
                        return 0
                    }

                    if (monitoredConference?.isUnsubscribed == true) {
                        Log.i(TAG, "Conference is already unsubscribed")
                        return 0
                    }

                    if (monitoredConference!!.details == null) {
                        Log.w(TAG, "Matching conference not found")
                        fireOnCollabError(R.string.tCollab_Error_ConferenceChangesZero)
                        return 0
                    } else {
                        Log.d(TAG, "Conference match found")
                        fireOnConferenceChanged(monitoredConference!!)
                    }

                    return 0
                } else {
                    Log.e(TAG, "Conference details are not available from server")
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                    leaveConference()
                    return 0
                }
            } else {
                // An empty list with no conference ends the account. With a conference, the
                // account is marked as not needing a login, and the subscription code is used to
                // fetch connection info, which then leads to a PIN prompt or a subscribe.
                Log.w(TAG, "No conference changes from server")
                if (monitoredConference == null) {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                    disableCollabAccount()
                    return 0
                }
                mVccsAccount!!.setIsLoginRequired(false)
                Log.e(
                    TAG,
                    "onConferenceListUpdated: VccsAccount.getIsLoginRequired() = ${mVccsAccount!!.isLoginRequired}"
                )
                getConferenceConnectionInfo(mVccsAccount!!, monitoredConference!!.getSubscriptionCode())
                return 0
            }
        }

        override fun onQueryConferenceListFailure(
            api: SipVccsConferenceApi,
            listFail: VccsConference.OnQueryConferenceListFailure
        ): Int {
            Log.e(
                TAG,
                "Failed to get conference list update. Reason: ${listFail.getOnQueryConferenceListFailureReason()}"
            )
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateFailed)
            return 0
        }

        // Rejects updates for another conference handle and updates with no changes. Otherwise it
        // collects each change's status in order and hands them to updateParticipants.
        override fun onParticipantListUpdated(
            api: SipVccsConferenceApi,
            listUpdated: VccsConference.OnParticipantListUpdated
        ): Int {
            Log.d(
                TAG,
                "Participant list updated! Changes: ${listUpdated.getParticipantListUpdatedEvent()
                    .getParticipantListChangeCount()}"
            )
            val conferenceId = listUpdated.getVccsConferenceHandle()
            if (monitoredConference == null || conferenceId != monitoredConference!!.handle) {
                Log.w(TAG, "Participant conference mismatch")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants)
                return 0
            }

            val changes =
                listUpdated.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent()
            if (changes.isEmpty()) {
                Log.w(TAG, "Participants updated, changes value is $changes")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants)
                return 0
            }

            val statuses = ArrayList<VccsConference.ParticipantStatus>()
            for (change in changes) {
                val status = change.getParticipantStatus()
                statuses.add(status)
            }

            updateParticipants(statuses)

            return 0
        }

        // A non-empty "alternativeLink" entry in the info list wins over the main URL. The main
        // URL gets a displayName query parameter added. hasUrl is true only when the alternative
        // link is used.
        override fun onScreenShareConfigChanged(
            api: SipVccsConferenceApi,
            configChanged: VccsConference.OnScreenShareConfigChanged
        ): Int {
            val screenshareConfig = configChanged.getScreenShareConfigEvent()
            Log.e(TAG, "onScreenshareConfigChanged: ${configChanged.getScreenShareURL()}")
            var alternativeLink = ""

            for (params in screenshareConfig.getScreenSharingInfoList()) {
                if (params.getName() == "alternativeLink")
                    alternativeLink = params.getValue()
                Log.d(
                    TAG,
                    "Name: ${params.getName()} Value: ${params.getValue()}"
                )
            }
            var mainLink = addDisplayNameToUrl(screenshareConfig.getScreenShareURL())
            Log.d(TAG, "Screenshare mainLink: $mainLink")
            val url = if (TextUtils.isEmpty(alternativeLink)) mainLink else alternativeLink
            Log.d(TAG, "Screenshare url: $url")
            val participantHandle = screenshareConfig.getVccsConferenceParticipantHandle()
            val isActive = screenshareConfig.getScreenShareActive()
            val hasUrl = !TextUtils.isEmpty(alternativeLink)

            // The first event creates the config. Later events update it in place, and the
            // participants are refreshed only when the snapshot copy no longer equals the updated
            // config.
            if (mScreenshareConfig == null) {
                mScreenshareConfig = ScreenShareConfig(isActive, url, hasUrl, participantHandle)
                updateParticipants(null)
            } else {
                val config = ScreenShareConfig(mScreenshareConfig!!)
                mScreenshareConfig!!.updateValues(isActive, url, hasUrl, participantHandle)

                if (config != mScreenshareConfig) {
                    Log.i(
                        TAG,
                        "Updated screen share config instance, now it's @${Integer.toHexString(mScreenshareConfig?.hashCode() ?: 0) 
                        }"
                    )
                    updateParticipants(null)
                }
            }
            Log.d(TAG, "Screenshare participant Handle: $participantHandle")
            Log.d(TAG, "Screenshare Active: $isActive")
            // Started or stopped fires on every config event, even an unchanged one, and presenter
            // info always fires after it.
            if (mScreenshareConfig != null && mScreenshareConfig!!.isActive()) {
                Log.d(TAG, "Screenshare Started")
                fireOnScreenshareStarted(mScreenshareConfig!!.getUrl())
            } else {
                Log.d(TAG, "Screenshare Stopped")
                fireOnScreenshareStopped()
            }
            fireOnPresenterInfoChanged()

            return 0
        }

        override fun onScreenShareCommandFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            error: VccsConference.OnScreenShareCommandFailure
        ): Int {
            Log.e(
                TAG,
                "Screen share command failed. Reason: ${
                    error.getVccsConferenceParticipantFailureReason()
                }"
            )
            return 0
        }

        override fun onMixerOptionsCommandFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            error: VccsConference.OnMixerOptionsCommandFailure
        ): Int {
            Log.e(
                TAG,
                "Mixer options command failed. Reason: ${
                    error.getSubscribeFailureReason()
                }"
            )
            return 0
        }

        override fun onQueryConferenceConfig(
            api: SipVccsConferenceApi,
            event: VccsConference.OnQueryConferenceConfig
        ): Int {
            // Runs only when a conference is monitored. A non-empty drop box token sets the drop
            // box flag, and the auto record flag is copied as is.
            if (monitoredConference != null && event.getConferenceConfigEvent() != null) {
                val tokenLength =
                    event.getConferenceConfigEvent().getDropBoxToken().length
                monitoredConference!!.setHasDropBox(tokenLength > 0)
                monitoredConference!!.setIsAutoRecording(event.getConferenceConfigEvent().getAutoRecord())
            }
            return 0
        }

        override fun onQueryConferenceConfigFailure(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onQueryConferenceConfigFailure: VccsConference.OnQueryConferenceConfigFailure
        ): Int {
            Log.e(
                TAG,
                "Query Conference Config failed. Reason: ${
                    onQueryConferenceConfigFailure.getOnQueryConferenceConfigFailureReason()
                }"
            )
            return 0
        }

        override fun onSetConferenceConfigFailure(
            api: SipVccsConferenceApi,
            error: VccsConference.OnSetConferenceConfigFailure
        ): Int {
            Log.bug(
                TAG,
                error.getOnSetConferenceConfigFailureReason()
            )
            Log.e(
                TAG,
                "Set conference config failed. Reason: ${
                    error.getOnSetConferenceConfigFailureReason()
                }"
            )
            // A config failure with no conference call running disables the account. During a call
            // it is only logged.
            val conferenceCall = conferenceCall
            if (conferenceCall == null) {
                disableCollabAccount()
            }
            return 0
        }


        // Stores the latest event for the participant handle, then forwards it to observers.
        override fun onVoiceActivityChanged(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onVoiceActivityChanged: VccsConference.OnVoiceActivityChanged
        ): Int {
            val id = onVoiceActivityChanged.getVccsConferenceParticipantHandle()
            voiceActivityChangeList.put(id, onVoiceActivityChanged)

            fireOnParticipantVoiceActivityChanged(onVoiceActivityChanged)

            return 0
        }

        override fun onConferenceModeUpdated(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onConferenceModeUpdated: VccsConference.OnConferenceModeUpdated
        ): Int {
            Log.d(TAG, "onConferenceModeUpdated: $onConferenceModeUpdated")
            return 0
        }
    }

    /**
     * Property initializers above this block have already run, so mCallsApiListener and
     * mAccountsListener exist here. With the feature disabled, neither the calls listener nor the
     * accounts observer is ever attached. The provisioning observer is attached later, in
     * onStackManagerInitialized.
     */
    init {
        if (isCollabFeatureEnabled()) {
            callsApiDisposable = CallsApiExistenceNotifier.flowable.subscribe(
                Consumer { callsApi: ICallsApi ->
                    onCallsApiReady(this, callsApi as CallsApiImpl)
                }) { e: Throwable? ->
                Log.bug(
                    TAG,
                    "No CallsApi exists for ${mCallsApiListener.javaClass.simpleName} registration, $e",
                    e
                )
            }
            mAccountsC.attachStateObserver(mAccountsListener)
        }
    }

    /**
     * Network events are subscribed on the io scheduler and handled on the main thread. While a
     * share is active, losing the network marks it inactive with an empty URL and keeps the
     * presenter handle. Any event during an active share fires an update.
     */
    private fun createNetworkDisposable(): Disposable {
        return mNetworkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (hasNetwork) ->
                if (mScreenshareConfig != null && mScreenshareConfig!!.isActive()) {
                    //Without network the active screenshare is reset
                    if (!hasNetwork) {
                        mScreenshareConfig!!.updateValues(false, "", false, mScreenshareConfig!!.getPresenterHandle())
                    }
                    fireOnScreenshareUpdate()
                }
            }
    }

    val chatApi: ChatApi
        get() = BriaGraph.chatApi

    /**
     * Needs a non-empty VccsUrl setting. The loading flag is set on subscribe and cleared on
     * success or error, so a call made while a request is in flight returns early. A
     * NoSuchElementException stores an empty link; other errors leave the stored link unchanged.
     */
    private fun setCollabHostConferenceLink() {
        val url = mSettingsC.getStr(ESetting.VccsUrl)!!
        if (!url.isEmpty()) {
            Log.d("CollaborationController", "setCollabHostConferenceLink: request collab host conference link")

            if (mLoadingCollabHostConferenceLink) {
                Log.w("CollaborationController", "setCollabHostConferenceLink: waiting to get collab host link...")
                return
            }

            mUrlDisposable?.let {
                Log.d("CollaborationController", "setCollabHostConferenceLink: mUrlDisposable.dispose();")
                it.dispose() // dispose previous request
            }

            // mRxApi stays null until onStackManagerInitialized, so an earlier call only logs.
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
                                    if (error is NoSuchElementException) {
                                        mSettingsC.set(ESetting.CollabHostConferenceLink, "")
                                        Log.d("CollaborationController", "Set empty host url")
                                    }
                                    Log.w("CollaborationController", "Host url is empty, error: $error")
                                })
            } ?: Log.e("CollaborationController", "onProvisioningStateChanged: sip stack not yet initialized")
        }
    }

    /**
     * Builds the SDK layers in dependency order: accounts API, raw conference API, its reactive
     * wrapper, the entity manager, and finally the reactive facade that combines them.
     * isCollabAvailable stays false until this has run, because it checks mVccsConferenceApiOld.
     */
    fun onStackManagerInitialized(stackManager: SipStackManager) {
        val vccsAccountsApi = SipVccsAccountApi.get(stackManager.sipPhone)
        mAccountsApi = CollabAccountsSdkApiImpl(vccsAccountsApi)
        mVccsConferenceApiOld = SipVccsConferenceApi.get(stackManager.sipPhone)
        mVccsConferenceApiRx = SipVccsConferenceApiImpl(mVccsConferenceApiOld)
        // sipPhone is passed as a lambda, so the entity manager reads it when needed rather than
        // once here.
        val entityManager = ConferenceEntityManagerImpl(this.mContext, this.mSettingsC, this.mAccountsC, SipAccountApi.get(stackManager.sipPhone),
                { stackManager.sipPhone })
        this.mEntityManager = entityManager
        mRxApi = ReactiveCollabApiImpl(mAccountsApi as CollabAccountsSdkApiImpl, mVccsConferenceApiRx as SipVccsConferenceApiImpl, entityManager, SchedulerProviderProduction())
        Log.d("CollaborationController", "VCCS conference API is " + (if (mVccsConferenceApiOld == null) "" else "not ") + "null.")
        dispose(mAccountTrackerDisposable)
        // Pipeline for account state. doOnError removes the current account when the error names
        // it, and retry resubscribes so the tracker survives. doOnNext sees every event before
        // filtering, to catch kicks. Events for other accounts are filtered out, and debounce
        // keeps only the last event of a burst. For example, two states 30 ms apart deliver only
        // the second.
        mAccountTrackerDisposable = (mAccountsApi as CollabAccountsSdkApiImpl).observeAccounts()
                .doOnError { error ->
                    val account = mVccsAccount ?: return@doOnError
                    Log.fail("CollaborationController", "Debug: vccs Collab account error: " + error.message, error)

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
                            mKeepCollabOverlayScreen = true
                            isParticipantKicked = true
                            fireOnSelfKicked()
                            // Leaves only if no leave is already under way, so repeated kick
                            // events cause one leave.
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

                            val account = mVccsAccount ?: return@subscribe
                            if (account != null && account!!.getId() == event.vccsAccountHandle) {
                                // The local state is written before dispatch, so the registered
                                // and unregistered handlers see the new value.
                                account!!.state = state
                                if (state === EAccountState.REGISTERED) {
                                    onPersistentAccountRegistered()
                                } else if (state === EAccountState.UNREGISTERED) {
                                    onPersistentAccountUnregistered()
                                }
                            }
                        }
                ) { e -> Log.fail("CollaborationController", e) }

        // If login has already happened, the observer would not fire again, so the link is fetched
        // here directly.
        if (isCollabFeatureEnabled()) {
            //Listen for provision login
            BriaGraph.provisioning.attachObserver(mProvisioningCtrlObserver)
            if (BriaGraph.provisioning.loginState === EProvisioningState.LoggedIn) {
                Log.d("CollaborationController", "onStackManagerInitialized: " + "check and update collab host conference link: "
                        + mSettingsC.getStr(ESetting.CollabHostConferenceLink))
                setCollabHostConferenceLink()
            }
        }
    }

    /**
     * Throws before onStackManagerInitialized has set mRxApi.
     */
    fun rx(): ReactiveCollabApi {
        return mRxApi!!
    }

    /**
     * Adds the conference handler before querying, so the list reply reaches mConferenceListener.
     * When the conference already has details, the pending action is replaced by a resubscribe
     * with the fresh details. A new conference keeps the pending action set by startCollaboration.
     */
    private fun onPersistentAccountRegistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount!!.getId()
        Log.d("CollaborationController", "onPersistentAccountRegistered: " + "mVccsConferenceApi.addHandler accID= "
                + accountId)
        mVccsConferenceApiOld!!.addHandler(accountId, mConferenceListener)
        if (null == monitoredConference) {
            Log.d("CollaborationController", "onPersistentAccountRegistered: mMonitoredConference == null ")
        } else {
            // we have an active conference
            if (monitoredConference!!.getDetails() != null) {
                mPendingAction = Consumer { response ->
                    monitoredConference!!.setUnsubscribed(false)
                    monitoredConference!!.setDetails(response!!)
                    subscribeToConference()
                }
            }
        }
        mVccsConferenceApiOld!!.QueryConferenceList(accountId)
    }

    // Unsubscribe from conference and ACCOUNT Delete if needed
    private fun onPersistentAccountUnregistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount?.getId() ?: -1
        Log.d(TAG, "onPersistentAccountUnregistered vccsAccount = $accountId")
        Log.d(TAG, "onPersistentAccountUnregistered mScheduledConference = $mScheduledConference")
        dispose(mXmppInfoDelayDisposable)
        conferenceChatInfo = null
        mCollabXmppChatInfoSubject.onNext(Optional.missing())

        // Monitored conference is already removed
        if (monitoredConference == null) {
            Log.w(TAG, "No conference available to leave")
            removeAccount(accountId)
            mScheduledConference = null
            return
        }

        // Account deleted without unsubcribing - force it
        if (monitoredConference!!.getWebSocketURL() == mVccsAccount!!.getWebSocketURL() &&
            !monitoredConference!!.isUnsubscribed) {
            Log.d(TAG, "Forcing conference unsubscribe, account unregistered $monitoredConference")
            mLeaveConferenceInProgress = leaveConference(true)
            return
        }

        // Conference is for sure already unregistered and unsubscribed, below we have either account delete or
        // waiting for connection over to delete account.
        mVccsConferenceApiOld!!.removeHandler(accountId, mConferenceListener)

        // Keeps the account while the call survives a network loss. A later unregistration event
        // runs this path again.
        if (getConferenceCall() != null &&
            mNetworkStateReceiver.activeNetworkEvent.networkType == NetworkStateReceiver.ENetworkType.NONE) {
            Log.d(TAG, "Connection lost during call, not disconnecting collab account yet..")
            return
        }

        Log.d(TAG, "Removing account $mVccsAccount")
        removeAccount(accountId)
        lastMonitoredConference = monitoredConference
        // Check for scheduled conference
        monitoredConference = mScheduledConference
        mScheduledConference = null

        if (monitoredConference == null) {
            Log.d(TAG, "No other scheduled conferences")
            mLeaveConferenceInProgress = false
            fireOnCollabEnded()
            return
        } else {
            Log.d(TAG, "There is a scheduled conference: $monitoredConference")
            establishConference(monitoredConference!!)
        }
    }

    // SUBSCRIBE to conference
    private fun subscribeToConference() {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Cannot invoke this when VCCS API is unavailable")
        Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
        Preconditions.checkNotNull(mVccsAccount, "Cannot invoke this when there is no account")

        Log.d(TAG, "collab subscribeToConference")

        val request = mEntityManager!!.createSubscriptionRequest(
            mVccsAccount!!.id,
            monitoredConference!!.getBridgeSip(),
            monitoredConference!!.getSubscriptionCode(),
            monitoredConference!!.getPin(),
            4,
            AndroidUtils.getCurrentLocale(mContext).toString()
        )

        // The previous subscribe disposable is overwritten without being disposed here.
        mSubscribeConferenceDisposable = mVccsConferenceApiRx!!
            .subscribe(request)
            .subscribe(Consumer { (accountId, _, params) ->

                val event = params as VccsConference.SubscribeEvent
                Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")

                Log.d(TAG, "onSubscribe")
                // Save information about conference ID
                val conference = event.getVccsConferenceHandle()

                // Check if account is still available...
                if (mVccsAccount == null) {
                    Log.w(TAG, "Cannot find account with ID $accountId")
                    fireOnCollabError(R.string.tCollab_Error_ConferenceSubscription)
                    return@Consumer
                }

                if (conference == -1 || monitoredConference == null) {
                    Log.w(TAG, "Conference is invalid: " + conference + ", value is " + monitoredConference)
                    fireOnCollabError(R.string.tCollab_Error_InvalidConference)
                    return@Consumer
                }

                Log.d(TAG, "Subscribed to conference with ID $conference")
                monitoredConference!!.setHandle(conference.toLong())
                monitoredConference!!.setId(conference.toLong())

                // REACTIVATION OF DIRECT ACCOUNT
                // When direct account info comes it might be that account already exists.
                val directAcc = mVccsAccount?.directAccountId.takeIf { it != null }
                // On a resubscribe, for example after a PIN retry or a re-registration, an
                // existing direct account is kept. Its registration events still drive dialing.
                if (directAcc != null && mAccountsC.getAccount(directAcc.toInt()) != null) {
                    //We already have direct account
                    Log.w(TAG, "Direct account already created, not creating again")
                } else {
                    Log.i(TAG, "Direct account not created yet, creating...")
                    mVccsAccount!!.directNumber = event.directSIPAddress
                    // A null id means the SIP account could not be created, and the conference is
                    // left.
                    val ai = mEntityManager!!.createDirectSipAccount(event.directSIPProvisioning)
                    if (ai != null) {
                        mVccsAccount!!.directAccountId = ai
                        Log.d(TAG, "Sip AccNickName is set on mAccount")
                        ParticipantManager.clear(true)
                    } else {
                        leaveConference()
                        return@Consumer
                    }
                }

                // report subscription success
                if (!TextUtils.isEmpty(monitoredConference!!.getPin())) {
                    fireOnPinSubscriptionSuccess(monitoredConference!!.getPin())
                }

                //if the user is a host, retrieve the configuration of the hosted conference
                if (monitoredConference!!.isHost()) {
                    // The config reply arrives in onQueryConferenceConfig and sets the drop box
                    // and auto record flags.
                    mVccsConferenceApiOld!!.queryConferenceConfig(
                        if (mVccsAccount != null) {
                            mVccsAccount!!.id
                        } else {
                            -1
                        },
                        monitoredConference!!.getHandle()
                    )
                }
            }, Consumer { throwable ->
                if (throwable !is CollabConferenceFailure) {
                    Log.fail(TAG, throwable)
                    return@Consumer
                }

                val failure = throwable.failureReason
                Log.e(TAG, "Failed to subscribe to conference. Reason: $failure")
                // Underscores become spaces for display. For example, a reason "A_B" yields "
                // Reason: A B", which is appended to the subscription-failed text.
                val error = " Reason: $failure".replace("_", " ")
                var pinReceived = ""
                if (monitoredConference == null) {
                    pinReceived = ""
                } else {
                    pinReceived = monitoredConference!!.getPin()
                }

                // Matching is by substring of the reason. On PIN_REQUIRED nothing is torn down,
                // and the wrong or empty PIN is reported so sendPinAuthentication can retry on the
                // same account.
                if (failure.contains("PIN_REQUIRED")) {

                    fireOnPinSubscriptionFailed(pinReceived)

                } else if (failure.contains("CONFERENCE_LOCKED")) {

                    // A locked conference gets a PIN-specific event when a PIN was entered, and a
                    // generic message otherwise. Both paths keep the overlay, fire the lock event
                    // and unsubscribe.
                    if (pinReceived.length > 0) {
                        fireOnConferenceLockedSubscribeFailed()
                    } else {
                        fireOnCollabError(R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin)
                    }

                    mKeepCollabOverlayScreen = true
                    fireOnConferenceIsLocked()
                    forceUnsubscribe(null)
                    return@Consumer
                } else {
                    //Case where subcription failure is neither PIN_REQUIRED or CONFERENCE_LOCKED
                    fireOnCollabSubscribeFail(mContext.getString(R.string.tCollab_Error_SubscriptionFailed) + error)
                    forceUnsubscribe(null)
                    return@Consumer
                }
            })
    }

    /**
     * Stores the PIN and repeats the whole subscribe request. A null PIN throws.
     */
    fun sendPinAuthentication(pin: String?) {
        Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
        monitoredConference!!.setPin(pin!!)
        subscribeToConference()
    }

    /**
     * Starts only when no conference call exists or a leave is in progress, and only within
     * MaxCallsAllowed. During a conference, a link with the current subscription code gives a
     * same-join event. Any other link, or a non-hosted call, prompts the user, and a hosted call
     * without a link gives a same-join event.
     */
    fun tryToJoinCollabConference(joinLink: Uri?, dialSourceConstant: String) {
        // Don't try to start a new conference if we're already in one
        if (!hasConferenceCall() || mLeaveConferenceInProgress) {
            if (mPhoneC.callCount >= mSettingsC.getInt(ESetting.MaxCallsAllowed)) {
                Log.d(TAG, "Too many calls")
                val error = mContext.getString(R.string.msgTooManyCalls)
                fireOnCollabCallError(BriaError(error))
            } else {
                startCollaboration(joinLink, dialSourceConstant)
            }
        } else {
            val callData = getConferenceCall()
            if (callData == null || !callData.isHostedCollab || joinLink != null) {
                // A null link becomes an empty string, which equalsVccsLink never matches, so a
                // null link goes to the prompt.
                val link = joinLink?.toString().takeIf { it != null } ?: ""
                if (equalsVccsLink(link)) {
                    Log.d(TAG, "firing same join request with url: " + (joinLink?.toString() ?: "null"))
                    fireOnSameVccsJoinRequested()
                } else {
                    Log.d(TAG, "firing request prompt with url: " + (joinLink?.toString() ?: "null"))
                    fireOnRequestVccsPrompt(joinLink, dialSourceConstant)
                }
            } else {
                Log.d(TAG, "firing same join request with hosted collab")
                fireOnSameVccsJoinRequested()
            }
        }
    }

    // Where all action begins...
    fun startCollaboration(joinLink: Uri?, dialSourceConstant: String): Boolean {
        // Make sure collab is configured
        if (!isCollabAvailable()) {
            Log.e(TAG, "startCollaboration: Collab not configured, ignoring request..")
            return false
        }

        if (!mNetworkStateReceiver.activeNetworkEvent.hasNetwork) {
            fireOnCollabError(R.string.tCollab_Error_NetworkError)
            return false
        }

        // Make sure quick clicks don't cause mStartCollaboration to run multiple times
        if (System.currentTimeMillis() - mLastStartRequest <= 4 * 1000) {
            Log.w(TAG, "Start request posted too quickly, ignoring..")
            return true
        }

        mLastStartRequest = System.currentTimeMillis()

        // Reset this status whenever we mStartCollaboration a new conference
        this.mKeepCollabOverlayScreen = false
        isParticipantKicked = false
        sourcePath = dialSourceConstant


        //building the conference
        val conference: SimpleVccsConference
        if (joinLink != null) {

            // we have a link
            // Report error if conference details are invalid
            val parsed = parseLink(joinLink.toString())
            if (parsed == null) {
                fireOnCollabError(R.string.tCollab_CannotParseLink)
                Log.e(TAG, "Cracking URL failed for $joinLink")
                return false
            }
            val subscriptionCode = parsed.outSubscriptionCode
            if (subscriptionCode.isEmpty()) {
                fireOnCollabError(R.string.tCollab_CannotParseLink)
                Log.e(TAG, "Cracking URL failed for $joinLink")
                return false
            }

            // A link join defers to onConferenceDetailsReceived once the list update brings
            // details. Without a link, the first update subscribes straight away.
            conference = mEntityManager!!.createConference(LinkInfo(joinLink.toString(), parsed))
            mPendingAction = Consumer { details -> onConferenceDetailsReceived(this@CollaborationController, details) }
        } else {
            // we have no link
            conference = mEntityManager!!.createConference(null)
            mPendingAction = Consumer { _ -> subscribeToConference() }
        }

        establishConference(conference)
        return true
    }

    /**
     * Clears the leave flag, then places the conference. A conference with details is replaced
     * only later, through scheduling; one without details is overwritten at once. A new account is
     * created if none exists. Otherwise the current conference is left, or the old account is
     * disabled, and the unregistration path continues from there.
     */
    private fun establishConference(conference: SimpleVccsConference) {
        mLeaveConferenceInProgress = false

        if (monitoredConference != null) {
            if (monitoredConference!!.details != null) {
                //there is an collaboration running, we need to schedule next collab
                mScheduledConference = conference
                Log.d(TAG, "establishConference mScheduledConference = " + conference)
            } else {
                //there is an account being initialized, so we must override next collab
                monitoredConference = conference
                Log.d(TAG, "establishConference mMonitoredConference = " + conference)
            }
        } else {
            monitoredConference = conference
            Log.d(TAG, "establishConference mMonitoredConference = " + conference)
        }

        // if no account started then create it by new credentials
        if (mVccsAccount == null) {
            Log.d(TAG, "Connecting new VCCS account, no previous account available")
            val account = mEntityManager!!.createCollabAccount(conference)
            if (conference.isGuestAccess) {
                account.displayName = conference.guestAccessDisplayName
            }
            enableCollabAccount(account)
        } else { // new conference request
            // This reads monitoredConference after the assignments above, so it may already be the
            // new conference rather than the running one.
            if (!monitoredConference!!.isUnsubscribed) {
                Log.d(TAG, "Dropping the active conference due to a new one")
                leaveConference()
            } else {
                Log.d(TAG, "Disabling old account due to new conference")
                disableCollabAccount()
            }
        }
    }

    /**
     * An empty or null link returns null without calling the SDK.
     */
    fun parseLink(link: String?): SipVccsAccountApi.CrackVCCSURLResult? {
        return if (TextUtils.isEmpty(link)) null else mAccountsApi!!.parseUrl(link!!)
    }

    /**
     * Creates an SDK account only when none is held, and stores the given model. Otherwise it
     * reuses the current id and pushes only the new model's settings. A failed settings update
     * throws. Enabling leads to REGISTERED through the account tracker.
     */
    private fun enableCollabAccount(account: SimpleVccsAccount) {
        val accountId: Int
        if (mVccsAccount == null) {
            setVccsAccount(account)

            accountId = mAccountsApi!!.createAccount()
            mVccsAccount!!.setId(accountId)
        } else {
            accountId = mVccsAccount!!.getId()
        }

        val isUpdated = mAccountsApi!!.updateAccount(accountId, account.sdkSettings)

        Preconditions.checkState(isUpdated, "Account update failed")

        mAccountsApi!!.enableAccount(accountId, true)

        isCollabStatusConnecting = true
    }

    /**
     * An account already UNREGISTERED runs the unregistration path directly instead of sending a
     * disable. Otherwise the disable's state event later reaches onPersistentAccountUnregistered
     * through the tracker.
     */
    private fun disableCollabAccount() {
        if (mVccsAccount == null) {
            Log.w(TAG, "Disconnect collab account: no account available")
            return
        }

        if (mVccsAccount!!.getState() == EAccountState.UNREGISTERED) {
            Log.w(TAG, "Disconnect collab account: account already unregistered")
            onPersistentAccountUnregistered()
            return
        }

        Log.d(TAG, "disableCollabAccount: mVccsAccount.getId() = " + mVccsAccount!!.getId())
        mAccountsApi!!.disableAccount(mVccsAccount!!.getId(), true)

        isCollabStatusConnecting = false
    }

    /**
     * Removes all conference handlers and deletes the SDK account, then deletes any direct SIP
     * account. Clearing the model fires a disconnected event, and observers are told to close the
     * call screen.
     */
    private fun removeAccount(accountId: Int) {
        mVccsConferenceApiOld!!.removeAllHandlers(accountId)
        val result = mAccountsApi!!.deleteAccount(accountId)
        Log.d(TAG, (if (result) "Removed " else "Failed to remove ") + "VCCS account " + accountId)
        // Remove SIP account created as a part of VCCS account
        if (mVccsAccount != null && mVccsAccount!!.getDirectAccountId() != null) {
            Log.d(TAG, "Removing Collab SIP account, id: " + mVccsAccount!!.getDirectAccountId()!!)
            mEntityManager!!.removeSipAccount(mVccsAccount!!.getDirectAccountId()!!)
        }

        setVccsAccount(null)

        fireKillCallActivity()
    }

    /**
     * Fires on every call, including a null-to-null change.
     */
    private fun setVccsAccount(vccsAccount: SimpleVccsAccount?) {
        mVccsAccount = vccsAccount

        fireOnVccsConnectionChanged(vccsAccount != null)
    }

    fun isConferenceCall(callId: Int): Boolean {
        val call = mPhoneC.getCall(callId)
        return call != null && isConferenceCall(call)
    }

    /**
     * Any VCCS call counts while the monitored conference has details; no call id is compared.
     */
    fun isConferenceCall(call: CallData): Boolean {
        return (monitoredConference != null
                && monitoredConference!!.details != null
                && call.isVccsCall())
    }

    /**
     * Scans a copy of the call list and returns the first matching call.
     */
    fun getConferenceCall(): CallData? {
        val callList = mPhoneC.getCallListCopy()
        for (call in callList) {
            if (isConferenceCall(call)) {
                return call
            }
        }

        return null
    }

    fun hasConferenceCall(): Boolean {
        return getConferenceCall() != null
    }

    fun hasVccsConnection(): Boolean {
        return mVccsAccount != null
    }

    /**
     * Substring match of the monitored subscription code. An empty code never matches.
     */
    private fun equalsVccsLink(vccsLink: String): Boolean {
        val subscriptionCode = if (monitoredConference != null) monitoredConference!!.subscriptionCode else ""
        return subscriptionCode.isNotEmpty() && vccsLink.contains(subscriptionCode)
    }

    fun hasAssignedVideoFloor(): Boolean {
        val self = ParticipantManager.getSelf()
        return self != null && self.getHasVideoFloor()
    }

    val isScreenshareActive: Boolean
        get() = monitoredConference != null
                && monitoredConference!!.details != null
                && mScreenshareConfig != null
                && mScreenshareConfig!!.isActive()

    /**
     * Besides the leave check, it needs details, the server's live flag and moderators present.
     * Participants must be present too, but only when collab is available.
     */
    val isConferenceLive: Boolean
        get() {
            if (mLeaveConferenceInProgress) {
                // a conference being left is never reported as live
                return false
            }

            return monitoredConference != null
                    && monitoredConference!!.details != null
                    && (!isCollabAvailable() || !ParticipantManager.isEmpty())
                    && monitoredConference!!.details!!.isConferenceLive
                    && ParticipantManager.getHasModerators()
        }

    val screenshareUrl: String?
        get() {
            if (monitoredConference != null && monitoredConference!!.details != null && mScreenshareConfig != null) {
                if (mScreenshareConfig!!.isActive()) {
                    Log.e(TAG,"getScreenshareUrl: " + mScreenshareConfig!!.getUrl());
                    return mScreenshareConfig!!.getUrl()
                }
            }

            return null
        }

    val screenShareConfig: ScreenShareConfig?
        get() = mScreenshareConfig

    /**
     * Mutes this participant by participant number. It needs a conference with details, a known
     * self participant and a REGISTERED account. A newer request disposes the previous one, and a
     * failure is only logged.
     */
    fun networkMute(newState: Boolean) {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        if (monitoredConference != null && monitoredConference!!.details != null) {
            val self = ParticipantManager.getSelf()
            if (self == null) {
                fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
                Log.w(TAG, "Cannot find the currently active participant")
            } else if (mVccsAccount == null || mVccsAccount!!.getState() !== EAccountState.REGISTERED) {
                fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
                Log.w(TAG, "Cannot use this account to network mute: $mVccsAccount")
            } else {
                dispose(mMuteParticipantDisposable)
                mMuteParticipantDisposable = mVccsConferenceApiRx!!.muteParticipant(mVccsAccount!!.getId(), monitoredConference!!.handle, self.participantNumber, newState)
                        .doOnError({ e -> Log.e(TAG, "Mute participant failed. Reason: ", e) })
                        .subscribe()
            }
        } else {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
            Log.w(TAG, "No active conference available")
        }
    }

    /**
     * On failure, both an error and a self mute change are fired alongside the log.
     */
    fun muteParticipant(newState: Boolean, participantHandle: Int) {
        if (mVccsAccount == null) {
            Log.bug(TAG, "VCCS account cannot be null at this point. Participant id: " + participantHandle + ", mute state: " + newState)
            return
        }

        if (monitoredConference != null && monitoredConference!!.details != null) {
            dispose(mMuteParticipantDisposable)
            mMuteParticipantDisposable = mVccsConferenceApiRx!!.muteParticipant(mVccsAccount!!.getId(), monitoredConference!!.handle, participantHandle, newState).subscribe(
                    { },
                    { e ->
                        fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure)
                        fireOnSelfNetworkMuteChanged()
                        Log.e(TAG, "Mute participant failed. Reason: ", e)
                    }
            )
        } else {
            Log.w(TAG, "No active conference available")
        }
    }

    val isNetworkMuted: Boolean
        get() {
            val self = ParticipantManager.getSelf()
            return self != null && self.getIsMuted()
        }

    /**
     * Needs the call to be the conference call, and the conference must not be guest access.
     */
    fun isRecordingPossible(callId: Int): Boolean {
        return isConferenceCall(callId) && monitoredConference != null && !monitoredConference!!.isGuestAccess
    }

    /**
     * The local flag is set before the request. A failed request only logs, so the local value
     * stays as requested.
     */
    fun setChime(chimeActive: Boolean) {
        if (monitoredConference != null && mVccsAccount != null) {
            monitoredConference!!.isChime = chimeActive
            dispose(mChimeDisposable)
            mChimeDisposable = mVccsConferenceApiRx!!.setChimeStatus(mVccsAccount!!.id, monitoredConference!!.handle, chimeActive)
                    .subscribe(
                            { },
                            { e -> Log.e("CollaborationController", "setChime failed.  Reason: ", e) }
                    )
        }
    }


    /**
     * A non-moderator, or a missing account, yields -1, and no request is sent.
     */
    fun setMuteAllParticipant(muteAll: Boolean) {
        // Only a moderator may mute the other participants
        val selfParicipant = ParticipantManager.getSelf()
        val selfId = if(selfParicipant != null && selfParicipant.isModerator && mVccsAccount != null) mVccsAccount!!.id else -1
        if (monitoredConference != null && selfId != -1) {
            monitoredConference!!.isMuteAllParticipant = muteAll
            dispose(mMuteOthersParticipantDisposable)
            mMuteOthersParticipantDisposable =
                    mVccsConferenceApiRx!!.setMuteOthers(selfId, monitoredConference!!.handle, muteAll)
                            .subscribe(
                                    { },
                                    { e -> Log.e("CollaborationController", "setMuteAllParticipant failed.  Reason: ", e) }
                            )
        }
    }

    val isMuteAllParticipants: Boolean
        get() = monitoredConference != null && monitoredConference!!.isMuteAllParticipant

    /**
     * Same moderator gate as setMuteAllParticipant. The local flag changes only when the request
     * is sent.
     */
    var isLockBridgeMute: Boolean
        get() = monitoredConference != null && monitoredConference!!.isLockBridgeMute
        set(lockBridgeMute) {
            // Only a moderator may lock the bridge mute
            val selfParticipant = ParticipantManager.getSelf()
            val selfId = if(selfParticipant != null && selfParticipant.isModerator && mVccsAccount != null) mVccsAccount!!.id else -1
            if (monitoredConference != null && selfId != -1) {
                monitoredConference!!.isLockBridgeMute = lockBridgeMute
                dispose(mLockBridgeMuteDisposable)
                mLockBridgeMuteDisposable =
                        mVccsConferenceApiRx!!.setMuteLock(selfId, monitoredConference!!.handle, lockBridgeMute)
                                .subscribe(
                                        { },
                                        { e -> Log.e("CollaborationController", "setLockBridgeMute failed.  Reason: ", e) }
                                )
            }
        }

    fun isChimeActive(): Boolean {
        return monitoredConference != null && monitoredConference!!.isChime
    }

    /**
     * Reads -1 when no conference is monitored.
     */
    val videoLayout: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoLayout else -1

    /**
     * The getter gives -1 with no conference. The setter needs both a conference and an account,
     * and changes the local value before requesting.
     */
    var videoResolution: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoResolution else -1
        set(videoResolution) {
            if (monitoredConference != null && mVccsAccount != null) {
                monitoredConference!!.videoResolution = videoResolution
                dispose(mSetVideoResolutionDisposable)
                Log.d("CollaborationController", "setting meeting video resolution: $videoResolution")
                mSetVideoResolutionDisposable = mVccsConferenceApiRx!!.setVideoResolution(mVccsAccount!!.id, monitoredConference!!.handle, videoResolution)
                        .subscribe(
                                { },
                                { e -> Log.e("CollaborationController", "Mixer options command failed. Reason: ", e) }
                        )
            }
        }

    fun getNetworkRecordingStatus(): Boolean {
        return monitoredConference != null && monitoredConference!!.isNetworkRecording
    }

    /**
     * Does nothing without details, a self participant, a REGISTERED account, or when
     * PhoneController says recording cannot be turned off. A non-host in a conference that is not
     * live gets a deferred Runnable instead of a request. setLocalRecording runs it when
     * moderators appear, and only if localRecording is true then.
     */
    fun setRecordingCall(isRecording: Boolean) {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        
        if (monitoredConference == null || monitoredConference!!.details == null) {
            Log.w("CollaborationController", "No active conference available")
            return
        }
        val self = ParticipantManager.getSelf()
        if (self == null) {
            Log.w("CollaborationController", "Cannot find the currently active participant")
            return
        }
        if (mVccsAccount == null || mVccsAccount!!.state != EAccountState.REGISTERED) {
            Log.w("CollaborationController", "Cannot use this account to set call recording: $mVccsAccount")
            return
        }
        if (mPhoneC.isTurnOffRecordingPossible) {
            monitoredConference!!.localRecording = isRecording
            dispose(mRecordingCallDisposable)
            if (!monitoredConference!!.isHost && !isConferenceLive) {
                // Deferred until a host joins the conference
                mPendingActiveConference = Runnable {
                    // The handle is read when the Runnable runs, not when it is created.
                    val conferenceHandle = getMonitoredConference()!!.handle

                    mRecordingCallDisposable = mVccsConferenceApiRx!!.setParticipantRecording(mVccsAccount!!.id, conferenceHandle, self.getParticipantNumber(), isRecording).subscribe(
                            { },
                            { e ->
                                Log.w("CollaborationController", "Call recording failed. Reason: $e")
                                fireOnCollabError(R.string.tCollab_Error_CallRecording)
                            }
                    )
                }
            } else {

                mRecordingCallDisposable = mVccsConferenceApiRx!!.setParticipantRecording(mVccsAccount!!.id, monitoredConference!!.handle, self.getParticipantNumber(), isRecording).subscribe(
                        { },
                        { e ->
                            Log.w("CollaborationController", "Call recording failed. Reason: $e")
                            fireOnCollabError(R.string.tCollab_Error_CallRecording)
                        }
                )
            }
        }
    }

    /**
     * A null list recomputes against the current details; screen share and presenter changes rely
     * on this. A new list is fired only once the socket participant number is known, while changes
     * always go through the change helper. Self changes, a first join, moderator arrival and a
     * missing presenter each trigger their own follow-up.
     */
    private fun updateParticipants(statuses: List<VccsConference.ParticipantStatus>?) {
        Log.d("CollaborationController", "Statuses: " + debug(statuses))
        val details = if (monitoredConference == null) null else monitoredConference!!.details
        val diff = ParticipantManager.updateParticipants(statuses, details)
        Log.d("CollaborationController", "Participants list diff calculated: $diff")
        Log.d("CollaborationController", "Left: " + debug(diff.left))
        Log.i("CollaborationController", "updateParticipants: SocketParticipantNumber = " + (details?.socketParticipantNumber ?: -1))
        if (diff.isNewList) {
            if (details != null && details.socketParticipantNumber != -1) {
                fireOnNewParticipantList(diff.joined)
            }
        } else {
            fireOnParticipantListChanged(diff.joined, diff.left, diff.updated)
        }
        if (diff.isSelfChanged) {
            val self = ParticipantManager.getSelf()
            fireOnSelfNetworkMuteChanged()
            // Call status 3 of this participant leads to leaving the group chat and a kicked
            // event.
            if (self != null && self.getCallStatus() == 3) {
                leaveGroupChat()
                fireOnSelfKicked()
            }
        }
        if (diff.hasSelfJustJoined) {
            Log.d("CollaborationController", "updateParticipants: fireOnSelfJoinedConference()")
            fireOnSelfJoinedConference()
        }
        if (diff.moderatorsChanged) {
            if (ParticipantManager.getHasModerators()) {
                Log.d("CollaborationController", "updateParticipants: host has joined the conference")
                setLocalRecording()
            } else {
                Log.d("CollaborationController", "updateParticipants: host has left the conference")
            }
        }
        if (mScreenshareConfig != null) {
            if (diff.isPresenterChanged) {
                fireOnPresenterInfoChanged()
            }
            // A presenter no longer among the participants ends the share.
            if (ParticipantManager.findById(mScreenshareConfig!!.presenterHandle) == null) {
                mScreenshareConfig = null
                fireOnScreenshareStopped()
            }
        }
        
    }

    /**
     * Runs and clears the deferred recording action only when localRecording is still true.
     * Otherwise the action stays stored.
     */
    private fun setLocalRecording() {
        if (null != monitoredConference && null != mPendingActiveConference) {
            if (monitoredConference!!.localRecording) {
                Log.d("CollaborationController", "Executing host is in conference")
                mPendingActiveConference!!.run()
                Log.d("CollaborationController", "host is in conference action executed")
                mPendingActiveConference = null
            }
        }
    }

    /**
     * Only the first call for a conference clears participants and screen share, marks it
     * unsubscribed and disables the account; later calls just log. The pending 1000 ms timer is
     * disposed first, so a direct call and the timer do not both act. vccsAccountId is used only
     * in the log line.
     */
    private fun forceUnsubscribe(callback: VccsConference.OnUnsubscribe?): Int {
        Preconditions.checkNotNull(mVccsConferenceApiOld, "Conference API is not available")
        dispose(mUnsubscribeConferenceDisposable)
        val vccsAccountId = if(callback?.vccsAccountHandle == null) {
            if (mVccsAccount == null) -1 else mVccsAccount!!.id
        } else {
            callback.getVccsAccountHandle()!!
        }
        if (mVccsAccount == null) {
            Log.w("CollaborationController", "Unsubscribed from conference with no active account")
        } else {
            Log.d("CollaborationController", "Unsubscribed from conference with account " + mVccsAccount!!.displayName)
        }
        if (monitoredConference == null) {
            Log.w("CollaborationController", "Conference is null in #onUnsubscribe()")
        } else if (monitoredConference!!.isUnsubscribed) {
            Log.w("CollaborationController", "Conference is already unsubscribed!")
        } else {
            ParticipantManager.clear(true)
            mScreenshareConfig = null
            monitoredConference!!.isUnsubscribed = true
            Log.d("CollaborationController", "Conference unsubscribed for " + if (mVccsAccount == null) "NULL" else mVccsAccount!!.username)
            Log.d("CollaborationController", "Disabling VCCS account $vccsAccountId")
            disableCollabAccount()
        }
        return 0
    }


    /**
     * Stores the enum's int value locally before sending the request.
     */
    fun setVideoLayout(videoLayout: VccsConference.VideoLayout) {
        if (monitoredConference != null && mVccsAccount != null) {
            monitoredConference!!.videoLayout = videoLayout.value
            dispose(mSetVideoLayoutDisposable)
            mSetVideoLayoutDisposable = mVccsConferenceApiRx!!.setVideoLayout(mVccsAccount!!.id, monitoredConference!!.handle, videoLayout)
                    .subscribe(
                            { },
                            { e -> Log.e("CollaborationController", "setVideoLayout failed. Reason: ", e) }
                    )
        }
    }





    /**
     * The local recording flag is not changed here; it follows the server through conference list
     * updates.
     */
    fun setNetworkRecording(enabled: Boolean) {
        if (monitoredConference != null && mVccsAccount != null) {
            dispose(mNetworkRecordingDisposable)
            mNetworkRecordingDisposable = mVccsConferenceApiRx!!.setNetworkRecording(mVccsAccount!!.id, monitoredConference!!.handle, enabled)
                    .subscribe(
                            { },
                            { e -> Log.e("CollaborationController", "Set network recording failed. Reason: ", e) }
                    )
        }
    }
    private fun setVideoLayoutFailed(e: Throwable) {
        Log.e(TAG, "Mixer options command failed. Reason: ", e)
    }

    val isConferenceLocked: Boolean
        get() {
            return monitoredConference != null
                    && monitoredConference!!.isConferenceLock
        }

    /**
     * The fallback name is "Imposter_" plus a random number from 0 to 999. The primary account's
     * display name replaces it, and an empty name becomes the localized no-name text. Example:
     * "Ann Lee" on a URL without '?' appends "?displayName=Ann%20Lee".
     */
    private fun addDisplayNameToUrl(url: String): String {
        var displayName: String = "Imposter_" + Random().nextInt(1000)

        val account: Account? = mEntityManager!!.findPrimaryAccount()
        if (account != null) {
            displayName = account.getStr(EAccountSetting.DisplayName)!!
        }

        if (displayName.length == 0) {
            displayName = mContext.getString(R.string.tCollab_NoName)
        }

        return url + (if (url.contains("?")) "&" else "?") + "displayName=" + Uri.encode(displayName)
    }

    /**
     * Set the conference lock state.
     *
     * @param lockConference
     */
    fun setLockConference(lockConference: Boolean) {
        // Local lock state and request both need a conference and an account.
        if (monitoredConference == null || mVccsAccount == null)
            return

        monitoredConference!!.isConferenceLock = lockConference

        dispose(mLockConferenceDisposable)
        mLockConferenceDisposable = mVccsConferenceApiRx!!
                .setParticipantsLock(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        lockConference)
                .subscribe({ this.setLockConferenceDone() }) { e -> Log.e(TAG, "Set lock conference failed. Reason: ", e) }
    }

    /**
     * Set the provided participant id as the presenter.
     *
     * @param id
     */
    fun setScreenSharePresenter(id: Int) {
        // On success, the presenter is taken from the handle in the reply and may be null if no
        // participant matches. Then participants are recomputed and presenter info fires.
        if (monitoredConference == null || mVccsAccount == null)
            return

        dispose(mScreenSharePresenterDisposable)
        mScreenSharePresenterDisposable = mVccsConferenceApiRx!!
                .setScreenSharePresenter(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        id)
                .subscribe({ eventHolder: EventHolder<VccsConference.OnSetScreenSharePresenter> ->
                    val onSetScreenSharePresenter = eventHolder.component3()
                    Log.d(TAG, "onSetScreensharePresenter: $onSetScreenSharePresenter")
                    val participant = ParticipantManager.findById(onSetScreenSharePresenter.vccsConferenceParticipantHandle)
                    ParticipantManager.setPresenter(participant)

                    updateParticipants(null)
                    fireOnPresenterInfoChanged()
                }
                ) { e -> Log.e(TAG, "Screen share command failed. Reason: ", e) }
    }

    /**
     * Set the participant id for video floor.
     *
     * @param id
     */
    fun setVideoFloor(id: Int) {
        if (monitoredConference == null || mVccsAccount == null)
            return

        dispose(mSetVideoFloorDisposable)
        mSetVideoFloorDisposable = mVccsConferenceApiRx!!
                .setVideoFloorParticipant(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        id)
                .subscribe({ this.setVideoFloorDone() }
                ) { e -> Log.e(TAG, "Mixer options command failed. Reason: ", e) }
    }

    /**
     * Kick a participant from the conference
     *
     * @param participantHandle
     */
    fun kickParticipant(participantHandle: Int) {
        // Unlike the other setters, a previous kick request is not disposed before this one.
        if (monitoredConference == null || mVccsAccount == null)
            return

        mKickParticipantDisposable = mVccsConferenceApiRx!!
                .kickParticipant(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        participantHandle)
                .subscribe({ this.kickParticipantDone() }
                ) { e -> Log.e(TAG, "Kick participant failed. Reason: ", e) }
    }

    /**
     * A non-forced leave during a live call only hangs up. onCallEnded then calls the forced
     * variant. Otherwise a subscribed conference is unsubscribed by bridge number, or the leave is
     * deferred until details arrive. Either way forceUnsubscribe follows after 1000 ms and the
     * group chat is torn down. Returns whether any step was started.
     */
    private fun leaveConference(forced: Boolean): Boolean {
        val currentCall: CallData? = conferenceCall
        if (!forced && currentCall != null && currentCall.callState !== ECallStates.STATE_DISCONNECTED) {
            Log.d(TAG, "leaveConference: Dropping call " + currentCall)

            callsApiImpl!!.hangup(currentCall.callId)
            return true
        } else if (mVccsConferenceApiOld != null && mVccsAccount != null && monitoredConference != null && !monitoredConference!!.isUnsubscribed) {
            val conferenceDetails = monitoredConference!!.details
            Log.d(TAG, "leaveConference: Unsubscribing from conference " + monitoredConference)
            if (conferenceDetails != null) {
                val bridgeUri = conferenceDetails.bridgeNumber.toString()

                Log.d(TAG, "leaveConference: mVccsConferenceApi_old.Unsubscribe mVccsAccount.getId() : " + mVccsAccount!!.id + " bridgeUri: " + bridgeUri)
                mVccsConferenceApiOld!!.Unsubscribe(mVccsAccount!!.id, bridgeUri)
            } else {
                Log.d(TAG, "mPendingAction = conferenceDetails -> leaveConference()")
                // Without details there is no bridge to unsubscribe from, so the next list update
                // repeats the leave.
                mPendingAction = Consumer { vccsConferenceDetails -> leaveConference() }
            }

            dispose(mUnsubscribeConferenceDisposable)
            Log.d(TAG, "leaveConference: forceUnsubscribe(null)")
            // forceUnsubscribe(null) runs 1000 ms later on the main thread, whether or
            // not Unsubscribe was sent above.
            mUnsubscribeConferenceDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe { aLong -> forceUnsubscribe(null) }
            dispose(mXmppInfoDelayDisposable)
            leaveGroupChat()
            return true
        } else {
            Log.d(TAG, "leaveConference: Conditions not met, skipping leave command")
            return false
        }
    }

    /**
     * Deletes the collab chat room. For guest conferences it also deletes the temporary XMPP
     * account found by username and domain. conferenceChatInfo itself is left as it is.
     */
    private fun leaveGroupChat() {
        if (conferenceChatInfo == null) {
            return
        }
        val chatRoomApi: ChatRoomApiImpl = chatApi.chatRoomApi
        chatRoomApi.deleteCollabChatRoom(Jid.fromString(conferenceChatInfo!!.chatRoomJid))
        if (monitoredConference != null && monitoredConference!!.isGuestAccess) {
            val guestAccount: Account? = mAccountsC.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(conferenceChatInfo!!.username, EAccountType.Xmpp) as IAccountsFilter)
            if (guestAccount != null) {
                mAccountsC.deleteAccount(guestAccount)
            }
        }
    }

    /**
     * Leave the conference.
     *
     * @return true if conference was left, false otherwise.
     */
    fun leaveConference(): Boolean {
        mLeaveConferenceInProgress = leaveConference(false)
        return mLeaveConferenceInProgress
    }

    /**
     * Calls the conference bridge, using the collab account's direct number when an account is given.
     *
     * @param account
     */
    private fun dialConference(account: Account?) {
        // A null account gives an empty bridge number, which fails validation and leaves the
        // conference. isCalled makes a repeated registration event skip dialing and count as
        // success. Video is used only when both video settings are on. The direct number is
        // cleared after any attempt, and a failed call reports the phone's last error and leaves.
        Preconditions.checkNotNull(mVccsAccount, "Collab account cannot be null at this point")

        val conference: SimpleVccsConference? = monitoredConference
        val vccsAccount: SimpleVccsAccount? = mVccsAccount

        if (conference != null && conference.details != null) {
            val bridgeNumber: String = if (account == null) "" else vccsAccount!!.directNumber
            val currentCall: CallData? = mPhoneC.getActiveCall()
            var activeCallAddress: String = ""
            if (currentCall != null) {
                activeCallAddress = currentCall.remoteUserWithDomain
            }
            Log.d(TAG, "Attempting to call " + bridgeNumber + ". Currently active call is: '" + activeCallAddress + "'")

            var success: Boolean
            val cmdSent: Boolean = !conference.isCalled
            if (Validator.isValidUserName(bridgeNumber) || Validator.isValidPhoneNumber(bridgeNumber)) {
                if (cmdSent) {
                    success = if (mSettingsC.getBool(ESetting.FeatureVideo) && mSettingsC.getBool(ESetting.VideoEnabled)) {
                        mPhoneC.callVideo(bridgeNumber, account, true, sourcePath)
                    } else {
                        mPhoneC.call(bridgeNumber, account, "", CallData.ECallType.Generic, true, sourcePath)
                    }
                    conference.isCalled = success
                } else {
                    success = true
                    Log.w(TAG, "Bridge already called, not calling again..")
                }
            } else {
                Log.e(TAG, "Invalid bridge number: $bridgeNumber")
                fireOnCollabError(R.string.tCollab_Error_ConferenceCallInvalidNumber)
                Log.e(TAG, "Failed to call bridge: " + bridgeNumber)
                leaveConference()
                return
            }

            vccsAccount!!.directNumber = ""

            if (!success) {
                Log.e(TAG, "Failed to call bridge: " + bridgeNumber)
                fireOnCollabCallError(mPhoneC.getLastError())
                leaveConference()
            } else {
                Log.d(TAG, "Successfully finished bridge call task for: $bridgeNumber, started from $sourcePath")
            }
        } else {
            Log.w(TAG, "Local conference info is missing")
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
        }
    }

    /**
     * The user is host when the conference's bridge SIP equals the returned bridge. A non-host
     * needing a PIN gets a prompt and a coordinated event, and waits for sendPinAuthentication;
     * everyone else subscribes at once. A CONFERENCE_NOT_FOUND failure also reports a connection
     * failure, and every CollabConferenceFailure leaves.
     */
    private fun getConferenceConnectionInfo(vccsAccount: SimpleVccsAccount, subscriptionCode: String) {
        Log.d(TAG, "getConferenceConnectionInfo")
        dispose(mConferenceConnectionInfoDisposable)

        mConferenceConnectionInfoDisposable = mVccsConferenceApiRx!!
                .getConferenceConnectionInfo(vccsAccount.id, subscriptionCode)
                .subscribe({ eventHolder: EventHolder<VccsConference.ConferenceConnectionInfoEvent> ->
                    val event = eventHolder.component3()
                    Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")

                    monitoredConference!!.isHost = monitoredConference!!.bridgeSip == event.bridge
                    val pinRequired = event.pinRequired
                    if (pinRequired && !monitoredConference!!.isHost) {
                        monitoredConference!!.isPinRequired = true
                        fireOnPinRequired()
                        mCoordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null)
                    } else {
                        subscribeToConference()
                    }
                }) { throwable ->
                    if (throwable is CollabConferenceFailure) {
                        val reason = throwable.failureReason
                        Log.e(TAG, "Conference connection info failed. Reason: $reason")
                        if (reason.contains("CONFERENCE_NOT_FOUND")) {
                            fireOnCollabConnectionFailed()
                        }

                        leaveConference()
                    } else {
                        Log.fail(TAG, throwable)
                    }
                }
    }

    private fun fireOnVccsConnectionChanged(connected: Boolean) {
        notifyObserver { observer -> observer.onVccsConnectionChanged(connected) }
    }

    private fun fireOnConferenceChanged(conference: SimpleVccsConference) {
        notifyObserver { observer -> observer.onConferenceChanged(conference) }
    }

    internal fun fireOnCollabError(reason: Int) {
        notifyObserver { it.onCollabError(reason) }
    }

    /**
     * Fires only during a conference call and when at least one list is non-empty. Observers get
     * copies of the lists.
     */
    private fun fireOnParticipantListChanged(added: List<VccsConference.ParticipantStatus>, removed: List<VccsConference.ParticipantStatus>, updated: List<VccsConference.ParticipantStatus>) {
        if (getConferenceCall() != null && (!added.isEmpty() || !removed.isEmpty() || !updated.isEmpty())) {
            notifyObserver { observer -> observer.onParticipantListChanged(ArrayList(added), ArrayList(removed), ArrayList(updated)) }
        }
    }

    /**
     * Observers get a copy of the list.
     */
    private fun fireOnNewParticipantList(participants: List<VccsConference.ParticipantStatus>) {
        notifyObserver { observer -> observer.onNewParticipantList(ArrayList(participants)) }
    }

    private fun fireOnCollabCallError(error: BriaError?) {
        notifyObserver { observer -> observer.onCollabCallError(error) }
    }

    private fun fireOnCollabSubscribeFail(error: String) {
        notifyObserver { observer -> observer.OnCollabSubscribeFail(error) }
    }

    private fun fireOnCollabConnectionFailed() {
        notifyObserver { it.onCollabConnectionFailed() }
    }

    private fun fireOnCollabEnded() {
        notifyObserver { it.onCollabEnded() }
    }

    private fun fireOnScreenshareStarted(url: String) {
        notifyObserver { observer -> observer.onScreenshareStarted(url) }
    }

    private fun fireOnScreenshareStopped() {
        notifyObserver { it.onScreenshareStopped() }
    }

    private fun fireOnScreenshareUpdate() {
        notifyObserver { it.onScreenshareUpdate() }
    }

    private fun fireOnPresenterInfoChanged() {
        notifyObserver { it.onPresenterInfoChanged() }
    }

    private fun fireOnSelfKicked() {
        notifyObserver { it.onSelfKicked() }
    }

    private fun fireOnSelfJoinedConference() {
        notifyObserver { it.onSelfJoinedConference() }
    }

    private fun fireOnSelfNetworkMuteChanged() {
        notifyObserver { it.onSelfNetworkMuteChanged() }
    }

    internal fun fireOnCollabChatStarted() {
        notifyObserver { it.onCollabChatStarted() }
    }

    private fun fireOnParticipantVoiceActivityChanged(voiceActivityChange: VccsConference.OnVoiceActivityChanged) {
        notifyObserver { observer -> observer.onParticipantVoiceActivityChanged(voiceActivityChange) }
    }

    private fun fireOnPinSubscriptionFailed(wrongPin: String) {
        notifyObserver { observer -> observer.onPinSubscriptionFailed(wrongPin) }
    }

    private fun fireOnPinSubscriptionSuccess(okPin: String) {
        notifyObserver { observer -> observer.onPinSubscriptionSuccess(okPin) }
    }

    private fun fireOnConferenceLockedSubscribeFailed() {
        notifyObserver { it.onConferenceLockedSubscribeFailed() }
    }

    private fun fireOnNetworkRecordingChanged(networkRecording: Boolean) {
        notifyObserver { observer -> observer.onNetworkRecordingChanged(networkRecording) }
    }

    private fun fireOnConferenceIsLocked() {
        notifyObserver { it.onConferenceIsLocked() }
    }

    private fun fireOnPinRequired() {
        notifyObserver { it.onPinRequired() }
    }

    /**
     * Fired by removeAccount whenever the VCCS account is deleted.
     */
    private fun fireKillCallActivity() {
        notifyObserver { it.onCollabKillActivity() }
    }

    private fun fireOnRequestVccsPrompt(joinLink: Uri?, sourcePath: String) {
        notifyObserver { observer -> observer.onRequestVccsPrompt(joinLink, sourcePath) }
    }

    private fun fireOnSameVccsJoinRequested() {
        notifyObserver { it.onSameVccsJoinRequested() }
    }

    /**
     * Only the feature flag. isCollabAvailable also needs the conference API and the user setting.
     */
    private fun isCollabFeatureEnabled(): Boolean {
        return mSettingsC.getBool(ESetting.FeatureCollaboration)
    }

    fun isCollabAvailable(): Boolean {
        return isCollabFeatureEnabled()
                && mVccsConferenceApiOld != null
                && mSettingsC.getBool(ESetting.CollaborationEnabled)
    }

    /**
     * Synchronized on the controller. Null and already-disposed values are skipped.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    /**
     * Leaves and disables first; leaving may schedule the 1000 ms forceUnsubscribe timer, which
     * the disposals below cancel. Then it disposes every subscription, disconnects the reactive
     * API, detaches all listeners and observers, and clears participants and conference state.
     */
    fun destroy() {
        Log.d(TAG, "destroy: ")
        leaveConference()

        disableCollabAccount()

        dispose(mAccountTrackerDisposable)

        dispose(mUnsubscribeConferenceDisposable)
        dispose(mConferenceConnectionInfoDisposable)
        dispose(mSubscribeConferenceDisposable)
        dispose(mKickParticipantDisposable)
        dispose(mMuteParticipantDisposable)
        dispose(mMuteOthersParticipantDisposable)
        dispose(mChimeDisposable)
        dispose(mLockConferenceDisposable)
        dispose(mRecordingCallDisposable)
        dispose(mSetVideoLayoutDisposable)
        dispose(mSetVideoFloorDisposable)
        dispose(mLockBridgeMuteDisposable)
        dispose(mNetworkRecordingDisposable)

        dispose(mScreenSharePresenterDisposable)
        dispose(mXmppAccountInfoDisposable)
        dispose(mXmppInfoDelayDisposable)
        dispose(mInitCollabChatDisposable)
        dispose(networkDisposable)

        if (mRxApi != null) {
            mRxApi!!.disconnectAll()
        }

        if (callsApiImpl != null) {
            callsApiImpl!!.removeListener(mCallsApiListener)
        }
        if (callsApiDisposable != null) {
            callsApiDisposable!!.dispose()
        }

        ParticipantManager.clear(true)

        voiceActivityChangeList.clear()

        mAccountsC.detachStateObserver(mAccountsListener)
        BriaGraph.provisioning.detachObserver(mProvisioningCtrlObserver)

        monitoredConference = null
        mScheduledConference = null
        lastMonitoredConference = null
        conferenceChatInfo = null

        mLeaveConferenceInProgress = false
    }

    /**
     * Every fire* helper goes through this single path to mObservers.
     */
    private fun notifyObserver(notification: INotificationAction<ICollaborationObserver>) {
        mObservers.notifyObservers(notification)
    }

    fun getObservable(): IObservable<ICollaborationObserver> {
        return mObservers
    }

    fun getCollabXmppChatInfoObservable(): Observable<Optional<CollabXmppChatInfo>> {
        return mCollabXmppChatInfoSubject
    }

    fun shouldKeepCollabOverlayScreen(): Boolean {
        return mKeepCollabOverlayScreen
    }

    fun getMonitoredConference(): SimpleVccsConference? = monitoredConference

    /**
     * The JVM name avoids a clash with the getConferenceCall() function, which has the same getter
     * signature.
     */
    private val conferenceCall: CallData?
        @JvmName("conferenceCallOrNull") get() = getConferenceCall()

    /** The Join button of a conference link in a chat: joins the conference of [link] (the message's text). */
    fun joinConference(link: String) = tryToJoinCollabConference(Uri.parse(link), "im")

    private fun setLockConferenceDone() = onLockConferenceSet()

    private fun setVideoFloorDone() = onVideoFloorSet()

    private fun kickParticipantDone() = onKickParticipant()

    /**
     * The error strings used in the failure checks above are written literally, and equal these
     * constants. DOUBLE_TAP_START_TIMEOUT equals the 4 * 1000 window used in startCollaboration.
     */
    companion object {
        private const val TAG = "CollaborationController"
        const val COLLAB_ACCOUNT_NAME = "Collab SIP"
        private const val ERROR_CONFERENCE_LOCKED = "CONFERENCE_LOCKED"
        private const val ERROR_PIN_REQUIRED = "PIN_REQUIRED"
        private const val ERROR_CONFERENCE_NOT_FOUND = "CONFERENCE_NOT_FOUND"
        private const val DOUBLE_TAP_START_TIMEOUT = 4000L
        // Pending action for link joins. If the account or conference has gone, it leaves. When a
        // login is required, it records the conference id as host conference id and fetches
        // connection info. Otherwise it does nothing here, since the empty-list branch of
        // onConferenceListUpdated fetches connection info itself.
        private fun onConferenceDetailsReceived(
            controller: CollaborationController,
            details: VccsConference.ConferenceDetails
        ) {
            if (controller.mVccsAccount == null || controller.getMonitoredConference() == null) {
                controller.leaveConference()
                return
            }
            val vccsAccount = controller.mVccsAccount!!
            Log.d(TAG, "startCollaboration: VccsAccount.getIsLoginRequired() = " + vccsAccount.getIsLoginRequired())

            if (controller.mVccsAccount!!.getIsLoginRequired()) {
                controller.getMonitoredConference()!!.setHostConferenceId(controller.getMonitoredConference()!!.id)
                controller.getConferenceConnectionInfo(controller.mVccsAccount!!, controller.getMonitoredConference()!!.subscriptionCode)
            }

        }

        // Clears the screen share values when the network is lost during an active share
        private fun onNetworkStateChanged(collaborationController: CollaborationController, event: NetworkStateReceiver.NetworkEvent) {
            // Same logic as the lambda in createNetworkDisposable. Losing the network during an
            // active share resets it, keeping the presenter handle.
            val (networkAvailable) = event
            if (collaborationController.mScreenshareConfig != null && collaborationController.mScreenshareConfig!!.isActive) {
                if (!networkAvailable) {
                    collaborationController.mScreenshareConfig!!.updateValues(false, "", false, collaborationController.mScreenshareConfig!!.presenterHandle)
                }
                collaborationController.fireOnScreenshareUpdate()
            }
        }

        // Stores the API and attaches the calls listener. It is called from the notifier
        // subscription set up in init.
        private fun onCallsApiReady(collaborationController: CollaborationController, callsApi: CallsApiImpl) {
            collaborationController.callsApiImpl = callsApi
            callsApi.addListener(collaborationController.mCallsApiListener)
            Log.d(TAG, "added calls api listener")
        }

        private fun logInitFailure(e: Throwable) {
            Log.fail(TAG, e)
        }

        private fun onIsLockBridgeMuteSet() {}
        private fun onVideoResolutionSet() {}
        private fun onKickParticipant() {}
        private fun onMuteParticipant() {}
        private fun onMuteAllParticipantSet() {}
        private fun onChimeSet() {}
        private fun onLockConferenceSet() {}
        private fun onRecordingCallSet() {}
        private fun onNetworkRecordingSet() {}
        private fun onRecordingCallInner() {}

        private fun onVideoLayoutSet() {}
        private fun onVideoFloorSet() {}

        // Formats one status as id, call status, XMPP username and display name; a null status
        // gives "null".
        private fun debug(ps: VccsConference.ParticipantStatus?): String {
            return if (ps == null) "null" else ("id: " + ps.userId
                    + " call status: " + ps.callStatus
                    + " " + ps.xmppUsername
                    + " " + ps.displayName)
        }

        // Each entry is prefixed with ", ", so a non-empty result starts with a comma. An empty
        // list gives "", and null gives "null".
        private fun debug(list: List<VccsConference.ParticipantStatus>?): String {
            var ret = ""
            if (list == null) return "null"
            for (ps in list) {
                ret += ", " + debug(ps)
            }
            return ret
        }
    }
}
