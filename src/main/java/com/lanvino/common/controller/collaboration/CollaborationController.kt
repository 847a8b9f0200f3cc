package com.lanvino.common.controller.collaboration

import android.content.Context
import android.util.SparseArray
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

/**
 * mEntityManager is a var, so the instance passed to the constructor may be replaced later.
 */
class CollaborationController(
    private val mContext: Context,
    private val mSettingsC: Settings,
    private val mAccountsC: IAccounts,
    private val mPhoneC: PhoneController,
    private val mCoordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide,
    private val mNetworkStateReceiver: NetworkStateReceiver,
    private var mEntityManager: ConferenceEntityManagerImpl
) {

    private val mObservers: SyncObservableDelegate<ICollaborationObserver> = SyncObservableDelegate()
    private var mAccountsApi: CollabAccountsSdkApi? = null
    private var mRxApi: ReactiveCollabApi? = null
    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private var mVccsAccount: SimpleVccsAccount? = null
    private var mScheduledConference: SimpleVccsConference? = null
    private var lastMonitoredConference: SimpleVccsConference? = null
    private var mPendingAction: Consumer<VccsConference.ConferenceDetails?>? = null
    /**
     * Keyed by int, and values may be null, so a lookup that returns null does not prove the key
     * is absent.
     */
    private val voiceActivityChangeList = SparseArray<VccsConference.OnVoiceActivityChanged?>()
    var conferenceChatInfo: CollabXmppChatInfo? = null
    private var mLastStartRequest: Long = 0L
    private var mLeaveConferenceInProgress = false
    /**
     * A BehaviorSubject replays its latest value to each new subscriber. RxJava 2 does not allow
     * null items, so Optional is used to signal that no chat info is present.
     */
    val mCollabXmppChatInfoSubject: BehaviorSubject<Optional<CollabXmppChatInfo>> = BehaviorSubject.create()
    private var isParticipantKicked = false
    private var mPendingActiveConference: Runnable? = null
    private var mScreenshareConfig: ScreenShareConfig? = null

    /**
     * Mirrors the status of connecting to the collaboration server.
     */
    private var isCollabStatusConnecting = false

    // Whether the host conference link is still being loaded.
    private var mLoadingCollabHostConferenceLink = false
    private var mKeepCollabOverlayScreen = false

    private var sourcePath: String? = null
    /**
     * Reading any of these lateinit listeners before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mProvisioningCtrlObserver: IProvisioningObserver
    private lateinit var mAccountsListener: IAccountsStateObserver
    private lateinit var mCallsApiListener: ICallsApiListener
    private lateinit var mConferenceListener: SipVccsConferenceHandler
    /**
     * This initializer runs during construction, in declaration order, so any property it reads
     * that is declared below this line still holds its default value. Reading a lateinit property
     * above before it is assigned throws UninitializedPropertyAccessException.
     */
    private val networkDisposable: Disposable = createNetworkDisposable()
    private var callsApiDisposable: Disposable? = null
    private var callsApiImpl: CallsApiImpl? = null

    //region Disposables
    private var mConferenceConnectionInfoDisposable: Disposable? = null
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
    var mInitCollabChatDisposable: Disposable? = null
    private var monitoredConference: SimpleVccsConference? = null

    companion object {
        private const val TAG = "CollaborationController"
        const val COLLAB_ACCOUNT_NAME = "Collab SIP"
        private const val ERROR_CONFERENCE_LOCKED = "CONFERENCE_LOCKED"
        private const val ERROR_PIN_REQUIRED = "PIN_REQUIRED"
        private const val ERROR_CONFERENCE_NOT_FOUND = "CONFERENCE_NOT_FOUND"
        private const val DOUBLE_TAP_START_TIMEOUT = 4000L
        /**
         * A null status is shown as "null" so that log lines never fail on a missing value.
         */
        private fun debug(ps: VccsConference.ParticipantStatus?): String = if (ps == null) {
            "null"
        } else {
            "id: ${ps.userId} call status: ${ps.callStatus} ${ps.xmppUsername} ${ps.displayName}"
        }
        /**
         * Every entry is prefixed with ", ", so the result starts with a separator. An empty list
         * gives "", and two statuses give ", id: 1 call status: … , id: 2 call status: …".
         */
        private fun debug(statuses: List<VccsConference.ParticipantStatus>?): String = if (statuses == null) {
            "null"
        } else {
            buildString {
                statuses.forEach {
                    append(", ").append(CollaborationController.debug(it))
                }
            }
        }
    }

}
