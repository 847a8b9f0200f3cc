package com.lanvino.common.controller.collaboration

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.lanvino.common.util.Validator
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Random
import java.util.concurrent.TimeUnit

class CollaborationController internal constructor(private val mContext: Context,
                                                   private val mSettingsC: Settings,
                                                   private val mAccountsC: IAccounts,
                                                   private val mPhoneC: PhoneController,
                                                   private val mCoordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide) {
    /**
     *
     * SIP RX
     *
     */
    private var mVccsAccount: SimpleVccsAccount? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mEntityManager: ConferenceEntityManagerImpl? = null
    private var callsApiImpl: CallsApiImpl? = null
    internal var conferenceChatInfo: CollabXmppChatInfo? = null
    var monitoredConference: SimpleVccsConference? = null
        private set
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails>? = null
    private var mLeaveConferenceInProgress: Boolean = false
    private var sourcePath: String? = null
    private var mConferenceConnectionInfoDisposable: Disposable? = null
    private var mScreenSharePresenterDisposable: Disposable? = null
    private var mLockConferenceDisposable: Disposable? = null
    private var mSetVideoFloorDisposable: Disposable? = null
    private var mKickParticipantDisposable: Disposable? = null
    private var mUnsubscribeConferenceDisposable: Disposable? = null
    private fun setVideoLayoutFailed(e: Throwable) {
        Log.e(TAG, "Mixer options command failed. Reason: ", e)
    }

    val isConferenceLocked: Boolean
        get() {
            // False whenever no conference is being monitored.
            return monitoredConference != null
                    && monitoredConference!!.isConferenceLock
        }

    private fun addDisplayNameToUrl(url: String): String {
        // Fallback name for when there is no primary account, from Imposter_0 to Imposter_999.
        var displayName: String = "Imposter_" + Random().nextInt(1000)

        val account: Account? = mEntityManager!!.findPrimaryAccount()
        if (account != null) {
            // Throws if the account has no DisplayName setting.
            displayName = account.getStr(EAccountSetting.DisplayName)!!
        }

        // An empty account name is replaced with the localized no-name string.
        if (displayName.length == 0) {
            displayName = mContext.getString(R.string.tCollab_NoName)
        }

        // Appends the name as a query parameter, e.g. "sip:bridge" becomes
        // "sip:bridge?displayName=Alice".
        return url + "?displayName=" + displayName
    }

    /**
     * Set the conference lock state.
     *
     * @param lockConference
     */
    fun setLockConference(lockConference: Boolean) {
        // When both guards pass, mVccsConferenceApiRx must already be set, or the !! below throws.
        if (monitoredConference == null || mVccsAccount == null)
            return

        // The local flag changes before the request completes, and the error handler below only
        // logs.
        monitoredConference!!.isConferenceLock = lockConference

        // Cancels any previous lock request, so its result is dropped in favour of this one.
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
        if (monitoredConference == null || mVccsAccount == null)
            return

        // Only the latest presenter request delivers its result.
        dispose(mScreenSharePresenterDisposable)
        mScreenSharePresenterDisposable = mVccsConferenceApiRx!!
                .setScreenSharePresenter(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        id)
                .subscribe({ eventHolder: EventHolder<VccsConference.OnSetScreenSharePresenter> ->
                    val onSetScreenSharePresenter = eventHolder.component3()
                    Log.d(TAG, "onSetScreensharePresenter: $onSetScreenSharePresenter")
                    // The presenter is looked up by the participant handle in the event, not by
                    // the id passed in.
                    val participant = ParticipantManager.findById(onSetScreenSharePresenter.vccsConferenceParticipantHandle)
                    ParticipantManager.setPresenter(participant)

                    // Participants are refreshed before observers hear of the presenter change.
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

        // Only the latest video-floor request delivers its result.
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
        if (monitoredConference == null || mVccsAccount == null)
            return

        mKickParticipantDisposable = mVccsConferenceApiRx!!
                .kickParticipant(mVccsAccount!!.id,
                        monitoredConference!!.handle,
                        participantHandle)
                .subscribe({ this.kickParticipantDone() }
                ) { e -> Log.e(TAG, "Kick participant failed. Reason: ", e) }
    }

    private fun leaveConference(forced: Boolean): Boolean {
        val currentCall: CallData? = conferenceCall
        // Without forcing, an active call is only hung up and true is returned. The unsubscribe
        // and group-chat cleanup are left to the else-if branch of a later call.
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
                // Conference details are not known yet, so the bridge URI cannot be built. The
                // stored action calls leaveConference() again and ignores the details it is given.
                mPendingAction = Consumer { vccsConferenceDetails -> leaveConference() }
            }

            // Cancels any earlier timer, so only one delayed forceUnsubscribe is pending at a
            // time.
            dispose(mUnsubscribeConferenceDisposable)
            Log.d(TAG, "leaveConference: forceUnsubscribe(null)")
            // forceUnsubscribe(null) runs 1000 ms later on the computation scheduler, whether or
            // not Unsubscribe was sent above.
            mUnsubscribeConferenceDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .subscribe { aLong -> forceUnsubscribe(null) }
            leaveGroupChat()
            return true
        } else {
            Log.d(TAG, "leaveConference: Conditions not met, skipping leave command")
            return false
        }
    }

    private fun leaveGroupChat() {
        if (conferenceChatInfo == null) {
            return
        }
        val chatRoomApi: ChatRoomApiImpl = chatApi.getChatRoomApi()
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
        // Records whether a hangup or unsubscribe step was actually started.
        mLeaveConferenceInProgress = leaveConference(false)
        return mLeaveConferenceInProgress
    }

    /**
     * Calls the conference bridge, using the collab account's direct number when an account is given.
     *
     * @param account
     */
    private fun dialConference(account: Account?) {
        // Throws at once if there is no collab account.
        Preconditions.checkNotNull(mVccsAccount, "Collab account cannot be null at this point")

        val conference: SimpleVccsConference? = monitoredConference
        val vccsAccount: SimpleVccsAccount? = mVccsAccount

        // Without conference details nothing is dialed, and only an update error is reported.
        if (conference != null && conference.details != null) {
            // A null account leaves the bridge number empty, and the validators below decide
            // whether that is dialable.
            val bridgeNumber: String = if (account == null) "" else vccsAccount!!.directNumber
            val currentCall: CallData? = mPhoneC.getActiveCall()
            var activeCallAddress: String = ""
            if (currentCall != null) {
                activeCallAddress = currentCall.remoteUserWithDomain
            }
            Log.d(TAG, "Attempting to call " + bridgeNumber + ". Currently active call is: '" + activeCallAddress + "'")

            var success: Boolean
            // True only while the bridge has not been called yet, so a repeated dial becomes a
            // no-op that still reports success.
            val cmdSent: Boolean = !conference.isCalled
            if (Validator.isValidUserName(bridgeNumber) || Validator.isValidPhoneNumber(bridgeNumber)) {
                if (cmdSent) {
                    success = if (mSettingsC.getBool(ESetting.FeatureVideo) && mSettingsC.getBool(ESetting.VideoEnabled)) {
                        mPhoneC.callVideo(bridgeNumber, account, true, sourcePath)
                    } else {
                        mPhoneC.call(bridgeNumber, account, "", CallData.ECallType.Generic, true, sourcePath)
                    }
                    // Stores the call result, so after a failed call the bridge can be dialed
                    // again.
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
                // Returns before directNumber is cleared, so an invalid number stays on the
                // account.
                return
            }

            // Clears the number after every attempt that passed validation, whether or not the
            // call succeeded.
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

    private fun getConferenceConnectionInfo(vccsAccount: SimpleVccsAccount, subscriptionCode: String) {
        Log.d(TAG, "getConferenceConnectionInfo")
        dispose(mConferenceConnectionInfoDisposable)

        mConferenceConnectionInfoDisposable = mVccsConferenceApiRx!!
                .getConferenceConnectionInfo(vccsAccount.id, subscriptionCode)
                .subscribe({ eventHolder: EventHolder<VccsConference.ConferenceConnectionInfoEvent> ->
                    val event = eventHolder.component3()
                    // Throws if the conference was cleared before this reply arrived.
                    Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")

                    // This client is host only when its bridge SIP address equals the bridge in
                    // the event.
                    monitoredConference!!.isHost = monitoredConference!!.bridgeSip == event.bridge
                    val pinRequired = event.pinRequired
                    // Hosts never get a PIN prompt. Everyone else subscribes right away when no
                    // PIN is required.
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
                        // Only CONFERENCE_NOT_FOUND is reported as a connection failure, but every
                        // CollabConferenceFailure leaves the conference.
                        if (reason.contains("CONFERENCE_NOT_FOUND")) {
                            fireOnCollabConnectionFailed()
                        }

                        leaveConference()
                    } else {
                        // Any other error is handed to Log.fail, and the conference is not left.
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

    companion object {
        private val TAG: String = "CollaborationController"
    }
}
