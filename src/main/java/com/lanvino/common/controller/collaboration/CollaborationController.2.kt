package com.lanvino.common.controller.collaboration

import android.content.Context
import android.text.TextUtils
import android.util.SparseArray
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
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
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Timer
import java.util.TimerTask

/**
 * Glue between the SDK conference handler, the calls API and account registration. Only one
 * conference (monitoredConference) and one VCCS account (mVccsAccount) are tracked at a time.
 * Every handler below checks both before acting.
 */
class CollaborationController(
    private val mContext: Context,
    private val mSettingsC: Settings,
    private val mAccountsC: IAccounts,
    private val mPhoneC: PhoneController,
    networkStateReceiver: NetworkStateReceiver,
    private val mCoordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
) {

    companion object {
        private const val TAG = "CollaborationController"
        /**
         * Log helper that tolerates null. It prints user ID, call status, XMPP user name and
         * display name.
         */
        private fun debug(ps: VccsConference.ParticipantStatus?): String {
            return ps?.let { "id: ${it.userId} call status: ${it.callStatus} ${it.xmppUsername} ${it.displayName}" } ?: "null"
        }

        /**
         * The fold starts from "" and puts ", " before every entry. Two statuses give ", id: a … ,
         * id: b …", and an empty list gives "".
         */
        private fun debug(statuses: List<VccsConference.ParticipantStatus>?): String {
            statuses?.let {
                return statuses.fold("") { acc, ps -> "$acc, ${debug(ps)}" }
            }
            return "null"
        }
    }

    private val mObservers = SyncObservableDelegate<ICollaborationObserver>()

    private val mNetworkStateReceiver: NetworkStateReceiver = networkStateReceiver

    /**
     * Keyed by participant handle, so only the latest voice activity event per participant is
     * kept.
     */
    private val voiceActivityChangeList = SparseArray<VccsConference.OnVoiceActivityChanged>()

    /**
     * Starts as missing so new subscribers get an empty value at once instead of waiting for the
     * first XMPP info.
     */
    internal val mCollabXmppChatInfoSubject: BehaviorSubject<Optional<CollabXmppChatInfo>> =
        BehaviorSubject.createDefault(Optional.missing())

    //Current conference
    private var monitoredConference: SimpleVccsConference? = null

    //Current account
    private var mVccsAccount: SimpleVccsAccount? = null

    //Conference APIs
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private var mEntityManager: ConferenceEntityManagerImpl? = null

    //Action to run on the next conference details update
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails>? = null
    private var mScreenshareConfig: ScreenShareConfig? = null

    //conference call state
    private var isCollabStatusConnecting: Boolean = false
    private var mLeaveConferenceInProgress: Boolean = false
    private var mKeepCollabOverlayScreen: Boolean = false
    internal var conferenceChatInfo: CollabXmppChatInfo? = null

    //Disposable
    private var mXmppAccountInfoDisposable: Disposable? = null
    private val networkDisposable: Disposable
    private var callsApiDisposable: Disposable? = null

    private val mCallsApiListener: ICallsApiListener = object : CallsApiAdapter() {
        // Acts only on a VCCS call that belongs to the monitored conference. It then requests XMPP
        // credentials for the conference chat.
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

            if (!isConferenceCall(newCall.callId)) {
                return
            }

            //Reset connecting state when new call comes from server
            isCollabStatusConnecting = false

            //If ongoing, dispose
            dispose(mXmppAccountInfoDisposable)

            // Guest mode builds a temporary XMPP account from the server-sent credentials.
            // Otherwise the entity manager's chat account is used.
            val shouldUseGuestMode = monitoredConference!!.isGuestAccess || !mVccsAccount!!.isLoginRequired
            Log.d(TAG, "shouldUseGuestMode: $shouldUseGuestMode")

            //Get new XMPP info
            mXmppAccountInfoDisposable = mVccsConferenceApiRx?.getXmppAccountInfo(
                mVccsAccount?.id ?: -1,
                monitoredConference!!.handle,
                shouldUseGuestMode
            )?.subscribe(
                { holder: EventHolder ->
                    val event = holder.component3() as VccsConference.XMPPAccountInfoEvent
                    // Throws if the entity manager is not set. In guest mode this value is
                    // replaced only when the temporary account is created without error.
                    var account: Account? = mEntityManager!!.getXmppChatAccount()
                    if (shouldUseGuestMode) {
                        //Create temporary XMPP account
                        val template = AccountTemplate(
                            "Direct VCCS",
                            mSettingsC.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp)
                        )
                        template[EAccountSetting.AccountName] = "Collab XMPP"
                        template[EAccountSetting.DisplayName] = event.displayName
                        // Only the user part of the returned user name goes into the account.
                        template[EAccountSetting.UserName] = SipAddressUtils.getUser(event.userName)
                        template[EAccountSetting.Password] = event.password
                        template[EAccountSetting.Domain] = event.domain
                        template[EAccountSetting.OutProxy] = event.proxy
                        val cre = mAccountsC.createTemporaryAccount(template)
                        if (cre.error == null) {
                            account = cre.account
                            mAccountsC.enableAccount(account)
                        }
                    }
                    // With no usable account, chat info is cleared and missing is published, so
                    // subscribers drop any earlier chat.
                    if (account == null) {
                        conferenceChatInfo = null
                        mCollabXmppChatInfoSubject.onNext(Optional.missing())
                        Log.w(TAG, "No valid XMPP account for chat")
                    } else {
                        val xmppChatAccount: Account = account
                        // Chat info is published 1500 ms later on the Timer's own thread, not on
                        // the caller's thread. Each event creates a new Timer.
                        val xmppInfoTimer = Timer()
                        xmppInfoTimer.schedule(object : TimerTask() {
                            override fun run() {
                                conferenceChatInfo = CollabXmppChatInfo(xmppChatAccount.id, event.userName)
                                mCollabXmppChatInfoSubject.onNext(Optional.of(conferenceChatInfo!!))
                            }
                        }, 1500)
                    }
                }) { e ->
                if (e is CollabConferenceFailure) {
                    Log.e(TAG, "XMPP failure. Reason: ${(e as CollabConferenceFailure).getFailureReason()}")
                    fireOnCollabError(R.string.tCollab_Error_XmppConnection)
                } else {
                    Log.fail(TAG, e)
                }
            }
        }

        // The end of a non-VCCS call clears the keep-overlay flag. Only the end of the conference
        // call itself leads to leaving.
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

            val conferenceCall = conferenceCall
            Log.d(TAG, "onCallEnded: Conference call = $conferenceCall, endedCall = $endedCall")
            Log.d(TAG, "onCallEnded: VccsAccount State = " + mVccsAccount!!.state)
            // With a registered VCCS account the conference is left normally after recording is
            // switched off. In any other account state the local unsubscribe path runs with no
            // server event.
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

    var sourcePath: String = ""

    private val mProvisioningCtrlObserver: IProvisioningObserver = object : IProvisioningObserver {

        override fun onProvisioningStateChanged() {
            // The host conference link is refreshed only when provisioning reaches LoggedIn. Other
            // provisioning states are ignored.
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

    private val mAccountsListener: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(
            account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState
        ) {
            // Nothing happens until a direct account ID has been set for the VCCS account.
            if (null == mVccsAccount || null == mVccsAccount!!.getDirectAccountId()) {
                return
            }

            // Reacts only to the SIP channel of the direct account. Other accounts and channels
            // are ignored.
            if (account.getId() == mVccsAccount!!.getDirectAccountId()!!
                    .toInt() && channelId.getChannel() == ERegistrationChannel.Sip
            ) {
                Log.d(TAG, "onChannelStateChanged Collab: Direct account status changed: $state")
                when (state) {
                    // Both registered states, including outbound-only, are enough to dial into the
                    // conference.
                    ESipRegistrationState.Registered, ESipRegistrationState.RegisteredOutboundOnly -> dialConference(
                        account
                    )

                    else -> {
                        // Intermediate states are ignored, and only RegistrationFailed tears down.
                        // Clearing the direct ID before deleting the account makes any later
                        // channel callback return at the guard above.
                        if (account.getState() === ERegistrationState.RegistrationFailed) {
                            fireOnCollabConnectionFailed()
                            Log.e(TAG, "Direct account registration failed")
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
     * Every SDK callback here returns 0 whatever the outcome. Errors are reported through the
     * observers instead.
     */
    private val mConferenceListener: SipVccsConferenceHandler = object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {

        override fun onUnsubscribe(
            sipVccsConferenceApi: SipVccsConferenceApi,
            onUnsubscribe: VccsConference.OnUnsubscribe
        ): Int {
            return forceUnsubscribe(onUnsubscribe)
        }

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
            // The unsubscribe failure is shown to the user only in debug builds.
            if (BriaGraph.clientConfig.isDebugMode) {
                fireOnCollabError(R.string.tCollab_Error_UnsubscriptionFailed)
            }

            if (mVccsAccount == null) {
                Log.w(TAG, "Unsubscribe failed from conference with no active account")
            } else {
                Log.d(TAG, "Unsubscribe failed from conference with account ${mVccsAccount!!.displayName}")
            }

            // With no conference there is nothing to reset, so participants and screen share are
            // left untouched.
            if (monitoredConference == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribeFailure()")
                return 0
            }

            // Marking the conference unsubscribed makes later conference list updates stop at the
            // isUnsubscribed check.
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

        override fun onConferenceListUpdated(
            api: SipVccsConferenceApi,
            listUpdated: VccsConference.OnConferenceListUpdated
        ): Int {
            val accountId = listUpdated.getVccsAccountHandle()
            val changes = listUpdated.getConferenceListUpdatedEvent().getConferenceListChange()

            if (mVccsAccount == null) {
                Log.bug(TAG, "Account [$accountId] is null")
                Log.w(TAG, "Cannot find account with ID $accountId")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid)
                return 0
            }

            // Updates for other VCCS accounts are ignored.
            if (mVccsAccount!!.id != accountId) {
                Log.d(TAG, "Ignoring conference list update for account $accountId")
                return 0
            }

            if (changes?.isNotEmpty() == true) {
                var updatedDetails: VccsConference.ConferenceDetails? = null
                // Takes the first change where this user is socket moderator or the ID matches the
                // monitored conference. blockingFirst(null) yields null when nothing matches.
                updatedDetails = Observable.fromIterable(changes)
                    .filter { change: VccsConference.ConferenceListChange ->
                        change.getConferenceDetails().getSocketModerator() ||
                                change.getConferenceDetails()
                                    .getId() == monitoredConference!!.id
                    }
                    .blockingFirst(null)?.getConferenceDetails()
                if (null != updatedDetails) {
                    if (monitoredConference != null) {
                        // The handle is set from the conference ID, so after an update the handle
                        // and ID are equal.
                        monitoredConference!!.setDetails(updatedDetails)
                        monitoredConference!!.setId(updatedDetails.getId())
                        monitoredConference!!.setHandle(updatedDetails.getId())
                        monitoredConference!!.setBridgeSip(updatedDetails.getBridgeNumber())
                        monitoredConference!!.setVideoLayout(updatedDetails.getCurrentVideoLayout())
                        monitoredConference!!.setVideoResolution(updatedDetails.videoResolution())
                        monitoredConference!!.setConferenceLock(updatedDetails.getParticipantLocked())
                        // Chime is on only when both the entry and exit tones are on.
                        monitoredConference!!.setChime(
                            updatedDetails.getEntryTone() && updatedDetails.getExitTone()
                        )
                        monitoredConference!!.setHost(updatedDetails.getSocketModerator())
                        monitoredConference!!.setIsModerated(updatedDetails.getHosted())
                        monitoredConference!!.setHostInConference(updatedDetails.getHostInConference())
                        // Recording observers are notified only when the flag actually changes.
                        if (monitoredConference!!.isNetworkRecording() != updatedDetails.getisRecording()) {
                            monitoredConference!!.setIsNetworkRecording(updatedDetails.getisRecording())
                            fireOnNetworkRecordingChanged(updatedDetails.getisRecording())
                        }
                    }
                    Log.d(TAG, "Executing pending action")

                    // The pending action runs before the null and unsubscribed checks, so it also
                    // runs when no conference is monitored (host scenario). A failure is rethrown
                    // wrapped in RuntimeException.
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
                // A null or empty change list with a monitored conference marks login as not
                // required and requests connection info by subscription code. Without a
                // conference, the account is disabled.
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

        override fun onParticipantListUpdated(
            api: SipVccsConferenceApi,
            listUpdated: VccsConference.OnParticipantListUpdated
        ): Int {
            Log.d(
                TAG,
                "Participant list updated! Changes: ${listUpdated.getParticipantListUpdatedEvent()
                    .getParticipantListChangeCount()}"
            )
            // Participant updates for any handle other than the monitored conference are reported
            // as errors.
            val conferenceId = listUpdated.getVccsConferenceHandle()
            if (monitoredConference == null || conferenceId != monitoredConference!!.handle) {
                Log.w(TAG, "Participant conference mismatch")
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants)
                return 0
            }

            val changes =
                listUpdated.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent()
            // An empty participant change list is reported as an error, and the participant state
            // is left as it was.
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

        override fun onScreenShareConfigChanged(
            api: SipVccsConferenceApi,
            configChanged: VccsConference.OnScreenShareConfigChanged
        ): Int {
            val screenshareConfig = configChanged.getScreenShareConfigEvent()
            Log.e(TAG, "onScreenshareConfigChanged: ${configChanged.getScreenShareURL()}")
            var alternativeLink = ""

            // An "alternativeLink" parameter replaces the main URL. If it appears more than once,
            // the last value wins. hasUrl is true only when that link is present.
            for (params in screenshareConfig.getScreenSharingInfoList()) {
                if (params.getName() == "alternativeLink")
                    alternativeLink = params.getValue()
                Log.d(
                    TAG,
                    "Name: ${params.getName()} Value: ${params.getValue()}"
                )
            }
            // The main URL gets the display name added. It is used only when no alternative link
            // was sent.
            var mainLink = addDisplayNameToUrl(screenshareConfig.getScreenShareURL())
            Log.d(TAG, "Screenshare mainLink: $mainLink")
            val url = if (TextUtils.isEmpty(alternativeLink)) mainLink else alternativeLink
            Log.d(TAG, "Screenshare url: $url")
            val participantHandle = screenshareConfig.getVccsConferenceParticipantHandle()
            val isActive = screenshareConfig.getScreenShareActive()
            val hasUrl = !TextUtils.isEmpty(alternativeLink)

            // The first config always refreshes participants. Later configs are compared against a
            // copy taken before updateValues changes the instance in place, so participants
            // refresh only on a real change.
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
            // Started or stopped is sent on every config event, even if nothing changed. Presenter
            // info is always sent.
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
            // Dropbox is marked available only when the token is non-empty. Events with no config,
            // or no monitored conference, are ignored.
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
            // The account is disabled only when no conference call exists. During a call, a config
            // failure is only logged.
            val conferenceCall = conferenceCall
            if (conferenceCall == null) {
                disableCollabAccount()
            }
            return 0
        }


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
     * Network events are handled on the main thread. While screen share is active, losing network
     * marks it inactive with an empty URL but keeps the presenter handle. Every network event
     * during active sharing sends an update.
     */
    init {
        networkDisposable = mNetworkStateReceiver.networkEventFlowable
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
        // The calls listener and account observer are registered only when the collaboration
        // feature is enabled. Without it, call and registration events never reach this class.
        if (isCollabFeatureEnabled()) {
            // The listener is added to each calls API instance the notifier emits. Errors are only
            // logged.
            callsApiDisposable = CallsApiExistenceNotifier.flowable.subscribe(
                Consumer { callsApi: ICallsApi ->
                    callsApi.addListener(mCallsApiListener)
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
}
