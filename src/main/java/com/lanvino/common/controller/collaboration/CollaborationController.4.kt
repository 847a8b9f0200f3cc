package com.lanvino.common.controller.collaboration

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

/**
 * Drives one collaboration conference at a time: starting it from an optional link, subscribing
 * through the VCCS API, and tearing down the VCCS account once it unregisters, possibly moving on
 * to a scheduled conference afterwards.
 */
class CollaborationController {

    private lateinit var mContext: Context
    private lateinit var mSettingsC: Settings
    private lateinit var mAccountsC: IAccounts
    private lateinit var mPhoneC: PhoneController
    private lateinit var mNetworkStateReceiver: NetworkStateReceiver
    private var mVccsAccount: SimpleVccsAccount? = null
    private var mScheduledConference: SimpleVccsConference? = null
    private var monitoredConference: SimpleVccsConference? = null
    private var lastMonitoredConference: SimpleVccsConference? = null
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private lateinit var mConferenceListener: SipVccsConferenceHandler
    private var mEntityManager: ConferenceEntityManagerImpl? = null
    var conferenceChatInfo: CollabXmppChatInfo? = null

    lateinit var mCollabXmppChatInfoSubject: BehaviorSubject<Optional<CollabXmppChatInfo>>

    private var mSubscribeConferenceDisposable: Disposable? = null

    /**
     * The last time (in milliseconds) at which mStartCollaboration request was called.
     * Used to prevent double clicking.
     */
    private var mLastStartRequest: Long = 0
    /**
     * Set by startCollaboration: a link start runs startCollaborationLambda12, and a start without
     * a link subscribes directly.
     */
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails>? = null
    private var mLeaveConferenceInProgress: Boolean = false
    private var mKeepCollabOverlayScreen: Boolean = false
    private var isParticipantKicked = false
    private var sourcePath: String? = null

    // Unsubscribe from conference and ACCOUNT Delete if needed
    private fun onPersistentAccountUnregistered() {
        // The check comes first, so the -1 fallback below only matters if Preconditions does not
        // throw.
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point")
        val accountId = mVccsAccount?.getId() ?: -1
        Log.d(TAG, "onPersistentAccountUnregistered vccsAccount = $accountId")
        Log.d(TAG, "onPersistentAccountUnregistered mScheduledConference = $mScheduledConference")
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

        // With a call still up and no network, the account is kept and monitoredConference stays
        // as it is, so a later unregister can finish the cleanup.
        if (getConferenceCall() != null &&
            mNetworkStateReceiver.activeNetworkEvent.networkType == NetworkStateReceiver.ENetworkType.NONE) {
            Log.d(TAG, "Connection lost during call, not disconnecting collab account yet..")
            return
        }

        Log.d(TAG, "Removing account $mVccsAccount")
        removeAccount(accountId)
        // The finished conference is kept as lastMonitoredConference, and any scheduled conference
        // takes its place and is established straight away.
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

        // The account, bridge, subscription code and PIN all come from the current
        // monitoredConference and account. A PIN retry therefore reuses the same conference.
        val request = mEntityManager!!.createSubscriptionRequest(
            mVccsAccount!!.id,
            monitoredConference!!.getBridgeSip(),
            monitoredConference!!.getSubscriptionCode(),
            monitoredConference!!.getPin(),
            4,
            AndroidUtils.getCurrentLocale(mContext).toString()
        )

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

                // A handle of -1 counts as invalid. So does a conference that was cleared while
                // the subscription was in flight.
                if (conference == -1 || monitoredConference == null) {
                    Log.w(TAG, "Conference is invalid: " + conference + ", value is " + monitoredConference)
                    fireOnCollabError(R.string.tCollab_Error_InvalidConference)
                    return@Consumer
                }

                Log.d(TAG, "Subscribed to conference with ID $conference")
                // Handle and id are set to the same value.
                monitoredConference!!.setHandle(conference.toLong())
                monitoredConference!!.setId(conference.toLong())

                // REACTIVATION OF DIRECT ACCOUNT
                // When direct account info comes it might be that account already exists.
                val directAcc = mVccsAccount?.directAccountId.takeIf { it != null }
                // An existing direct account is only reused if its id is still known to IAccounts.
                // Otherwise a new one is provisioned from the event.
                if (directAcc != null && mAccountsC.getAccount(directAcc.toInt()) != null) {
                    //We already have direct account
                    Log.w(TAG, "Direct account already created, not creating again")
                } else {
                    Log.i(TAG, "Direct account not created yet, creating...")
                    mVccsAccount!!.directNumber = event.directSIPAddress
                    val ai = mEntityManager!!.createDirectSipAccount(event.directSIPProvisioning)
                    if (ai != null) {
                        mVccsAccount!!.directAccountId = ai
                        Log.d(TAG, "Sip AccNickName is set on mAccount")
                        ParticipantManager.clear(true)
                    } else {
                        // Without a direct account the conference is left and the rest is skipped,
                        // so no PIN success is reported and no config is queried.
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
                // Underscores become spaces, so "PIN_REQUIRED" gives " Reason: PIN REQUIRED".
                val error = " Reason: $failure".replace("_", " ")
                var pinReceived = ""
                if (monitoredConference == null) {
                    pinReceived = ""
                } else {
                    pinReceived = monitoredConference!!.getPin()
                }

                // Matching uses contains, not equality. PIN_REQUIRED does not unsubscribe, so
                // sendPinAuthentication can retry with the same conference.
                if (failure.contains("PIN_REQUIRED")) {

                    fireOnPinSubscriptionFailed(pinReceived)

                } else if (failure.contains("CONFERENCE_LOCKED")) {

                    // A non-empty PIN means the user got past the PIN step, so the locked case
                    // gets its own event instead of a plain error.
                    if (pinReceived.length > 0) {
                        fireOnConferenceLockedSubscribeFailed()
                    } else {
                        fireOnCollabError(R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin)
                    }

                    // The overlay stays up after the forced unsubscribe below. startCollaboration
                    // resets this flag.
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

    fun sendPinAuthentication(pin: String?) {
        Preconditions.checkNotNull(monitoredConference, "Cannot invoke this when there is no conference")
        // A null pin throws here.
        monitoredConference!!.setPin(pin!!)
        subscribeToConference()
    }

    fun tryToJoinCollabConference(joinLink: Uri?, dialSourceConstant: String) {
        // Don't try to start a new conference if we're already in one
        if (!hasConferenceCall() || mLeaveConferenceInProgress) {
            // Joining counts as another call, so it is refused once the call count reaches
            // MaxCallsAllowed.
            if (mPhoneC.callCount >= mSettingsC.getInt(ESetting.MaxCallsAllowed)) {
                Log.d(TAG, "Too many calls")
                val error = mContext.getString(R.string.msgTooManyCalls)
                fireOnCollabCallError(BriaError(error))
            } else {
                startCollaboration(joinLink, dialSourceConstant)
            }
        } else {
            val callData = getConferenceCall()
            // The user is prompted unless this is a hosted collab and no link was given. That case
            // is treated as the same join.
            if (callData == null || !callData.isHostedCollab || joinLink != null) {
                // A missing link becomes an empty string before the comparison.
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

        // Only accepted requests move the timestamp. Ignored requests, and the earlier false
        // returns, do not extend the window.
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
            // A link that parses but has no subscription code is rejected the same way as an
            // unparsable link.
            if (subscriptionCode.isEmpty()) {
                fireOnCollabError(R.string.tCollab_CannotParseLink)
                Log.e(TAG, "Cracking URL failed for $joinLink")
                return false
            }

            conference = mEntityManager!!.createConference(LinkInfo(joinLink.toString(), parsed))
            mPendingAction = Consumer { details -> startCollaborationLambda12(this@CollaborationController, details) }
        } else {
            // we have no link
            conference = mEntityManager!!.createConference(null)
            mPendingAction = Consumer { establishConferenceSuccess -> subscribeToConference() }
        }

        // Returns true once establishment is started. Later failures are reported through the fire
        // callbacks, not through this result.
        establishConference(conference)
        return true
    }

    companion object {
        private val TAG = "CollaborationController"
    }
}
