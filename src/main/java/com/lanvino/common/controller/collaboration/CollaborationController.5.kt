package com.lanvino.common.controller.collaboration

import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.disposables.Disposable

class CollaborationController(private val mPhoneC: PhoneController) {

    private var mVccsAccount: SimpleVccsAccount? = null
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private var mAccountsApi: CollabAccountsSdkApi? = null
    private var mScheduledConference: SimpleVccsConference? = null
    private var mEntityManager: ConferenceEntityManagerImpl? = null
    private var monitoredConference: SimpleVccsConference? = null
    private var mScreenshareConfig: ScreenShareConfig? = null
    private var mMuteParticipantDisposable: Disposable? = null

    private var mLeaveConferenceInProgress = false

    private var isCollabStatusConnecting = false

    companion object {
        private const val TAG = "CollaborationController"

        private fun onConferenceDetailsReceived(
            controller: CollaborationController,
            details: VccsConference.ConferenceDetails
        ) {
            // Details can arrive after the account or conference has been cleared; in that case
            // the conference is left instead of processed.
            if (controller.mVccsAccount == null || controller.getMonitoredConference() == null) {
                controller.leaveConference()
                return
            }
            val vccsAccount = controller.mVccsAccount!!
            Log.d(TAG, "startCollaboration: VccsAccount.getIsLoginRequired() = " + vccsAccount.getIsLoginRequired())

            // When login is required, the conference is made its own host and connection info is
            // then requested with its subscription code.
            if (controller.mVccsAccount!!.getIsLoginRequired()) {
                controller.getMonitoredConference()!!.setHostConferenceId(controller.getMonitoredConference()!!.id)
                controller.getConferenceConnectionInfo(controller.mVccsAccount!!, controller.getMonitoredConference()!!.subscriptionCode)
            }

        }
    }

    /**
     * Only one conference is followed at a time. If the followed one already has details, the new
     * request waits in mScheduledConference. If it is still setting up, the new request replaces
     * it.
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
            if (!monitoredConference!!.isUnsubscribed) {
                Log.d(TAG, "Dropping the active conference due to a new one")
                leaveConference()
            } else {
                Log.d(TAG, "Disabling old account due to new conference")
                disableCollabAccount()
            }
        }
    }

    fun parseLink(link: String?): SipVccsAccountApi.CrackVCCSURLResult? {
        // A null or empty link returns null without calling the SDK parser.
        return if (TextUtils.isEmpty(link)) null else mAccountsApi!!.parseUrl(link!!)
    }

    private fun enableCollabAccount(account: SimpleVccsAccount) {
        val accountId: Int
        // The first call creates an SDK account and stores its id. Later calls reuse that id and
        // only push new settings.
        if (mVccsAccount == null) {
            setVccsAccount(account)

            accountId = mAccountsApi!!.createAccount()
            mVccsAccount!!.setId(accountId)
        } else {
            accountId = mVccsAccount!!.getId()
        }

        val isUpdated = mAccountsApi!!.updateAccount(accountId, account.sdkSettings)

        // A failed settings update fails this check, so the account is never enabled with stale
        // settings.
        Preconditions.checkState(isUpdated, "Account update failed")

        mAccountsApi!!.enableAccount(accountId, true)

        isCollabStatusConnecting = true
    }

    private fun disableCollabAccount() {
        if (mVccsAccount == null) {
            Log.w(TAG, "Disconnect collab account: no account available")
            return
        }

        // An account that is already unregistered goes straight to the unregistered handling
        // instead of being disabled again through the SDK.
        if (mVccsAccount!!.getState() == EAccountState.UNREGISTERED) {
            Log.w(TAG, "Disconnect collab account: account already unregistered")
            onPersistentAccountUnregistered()
            return
        }

        Log.d(TAG, "disableCollabAccount: mVccsAccount.getId() = " + mVccsAccount!!.getId())
        mAccountsApi!!.disableAccount(mVccsAccount!!.getId(), true)

        isCollabStatusConnecting = false
    }

    private fun removeAccount(accountId: Int) {
        // Handlers are removed before the account is deleted. The direct SIP account is removed
        // before setVccsAccount(null), because its id is read from mVccsAccount.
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

    private fun setVccsAccount(vccsAccount: SimpleVccsAccount?) {
        mVccsAccount = vccsAccount

        // Listeners get true when an account is set and false when it is cleared.
        fireOnVccsConnectionChanged(vccsAccount != null)
    }

    fun isConferenceCall(callId: Int): Boolean {
        val call = mPhoneC.getCall(callId)
        return call != null && isConferenceCall(call)
    }

    fun isConferenceCall(call: CallData): Boolean {
        return (monitoredConference != null
                && monitoredConference!!.details != null
                && call.isVccsCall())
    }

    fun getConferenceCall(): CallData? {
        val callList = mPhoneC.getCallListCopy()
        // The call list is a copy, and the first matching call is returned.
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

    private fun equalsVccsLink(vccsLink: String): Boolean {
        val subscriptionCode = if (monitoredConference != null) monitoredConference!!.subscriptionCode else ""
        // An empty subscription code would match every link through contains(""), so it counts as
        // no match.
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

    val isConferenceLive: Boolean
        get() {
            if (mLeaveConferenceInProgress) {
                // a conference being left is never reported as live
                return false
            }

            // When collab is available, the conference also needs at least one participant to
            // count as live. A moderator is always required.
            return monitoredConference != null
                    && monitoredConference!!.details != null
                    && (!isCollabAvailable || !ParticipantManager.isEmpty())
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
                // Any pending mute request is disposed first, so only the latest one stays active.
                // networkMute and muteParticipant share this disposable, so either call cancels
                // the other's pending request.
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

    fun muteParticipant(newState: Boolean, participantHandle: Int) {
        if (mVccsAccount == null) {
            Log.bug(TAG, "VCCS account cannot be null at this point. Participant id: " + participantHandle + ", mute state: " + newState)
        }

        if (monitoredConference != null && monitoredConference!!.details != null) {
            dispose(mMuteParticipantDisposable)
            // On failure the self mute state is re-announced along with the error, so listeners
            // can re-read the actual state.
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

    fun isRecordingPossible(callId: Int): Boolean {
        // Guest-access conferences never allow recording.
        return isConferenceCall(callId) && monitoredConference != null && !monitoredConference!!.isGuestAccess
    }

}
