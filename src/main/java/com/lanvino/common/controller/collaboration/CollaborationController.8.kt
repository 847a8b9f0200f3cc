package com.lanvino.common.controller.collaboration

import android.net.Uri
import android.util.SparseArray
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class CollaborationController {
    private var monitoredConference: SimpleVccsConference? = null
    private var mScheduledConference: SimpleVccsConference? = null
    private var lastMonitoredConference: SimpleVccsConference? = null
    private val mCallsApiListener: ICallsApiListener
    private val mSettingsC: Settings
    private val mProvisioningCtrlObserver: IProvisioningObserver
    private val mObservers: SyncObservableDelegate<ICollaborationObserver>
    private val mAccountsListener: IAccountsStateObserver
    private val mAccountsC: IAccounts
    private val voiceActivityChangeList = SparseArray<VccsConference.OnVoiceActivityChanged>()
    private var callsApiImpl: CallsApiImpl? = null
    private var mAccountTrackerDisposable: Disposable? = null

    private var mUnsubscribeConferenceDisposable: Disposable? = null
    private var mConferenceConnectionInfoDisposable: Disposable? = null
    private var mSubscribeConferenceDisposable: Disposable? = null
    private var mKickParticipantDisposable: Disposable? = null
    private var mMuteParticipantDisposable: Disposable? = null
    private var mMuteOthersParticipantDisposable: Disposable? = null
    private var mChimeDisposable: Disposable? = null
    private var mLockConferenceDisposable: Disposable? = null
    private var mRecordingCallDisposable: Disposable? = null
    private var mSetVideoLayoutDisposable: Disposable? = null
    private var mSetVideoFloorDisposable: Disposable? = null
    private var mLockBridgeMuteDisposable: Disposable? = null
    private var mNetworkRecordingDisposable: Disposable? = null
    private val networkDisposable: Disposable
    private var callsApiDisposable: Disposable? = null
    private var mScreenSharePresenterDisposable: Disposable? = null

    internal var mInitCollabChatDisposable: Disposable? = null
    private var mXmppAccountInfoDisposable: Disposable? = null

    private var mScreenshareConfig: ScreenShareConfig? = null
    private var mLeaveConferenceInProgress: Boolean = false
    private var mKeepCollabOverlayScreen = false

    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null

    internal var conferenceChatInfo: CollabXmppChatInfo? = null
        /**
         * Only this class can assign it; other code in the module can read it but not replace it.
         */
        private set

    /**
     * A BehaviorSubject replays the latest value to each new subscriber. Optional wraps the value
     * because RxJava 2 rejects null items, so "no chat info" is sent as an empty Optional.
     */
    internal val mCollabXmppChatInfoSubject = BehaviorSubject.create<Optional<CollabXmppChatInfo>>()

    private var mRxApi: ReactiveCollabApi? = null

    internal fun fireOnCollabError(reason: Int) {
        notifyObserver { it.onCollabError(reason) }
    }

    private fun fireOnParticipantListChanged(added: List<VccsConference.ParticipantStatus>, removed: List<VccsConference.ParticipantStatus>, updated: List<VccsConference.ParticipantStatus>) {
        // Observers hear of a change only while getConferenceCall() returns non-null and at least
        // one of the three lists has entries. Each list is copied into a new ArrayList, so an
        // observer that keeps or edits it never touches the caller's list.
        if (getConferenceCall() != null && (!added.isEmpty() || !removed.isEmpty() || !updated.isEmpty())) {
            notifyObserver { observer -> observer.onParticipantListChanged(ArrayList(added), ArrayList(removed), ArrayList(updated)) }
        }
    }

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

    private fun fireKillCallActivity() {
        notifyObserver { it.onCollabKillActivity() }
    }

    private fun fireOnRequestVccsPrompt(joinLink: Uri?, sourcePath: String) {
        notifyObserver { observer -> observer.onRequestVccsPrompt(joinLink, sourcePath) }
    }

    private fun fireOnSameVccsJoinRequested() {
        notifyObserver { it.onSameVccsJoinRequested() }
    }

    private fun isCollabFeatureEnabled(): Boolean {
        return mSettingsC.getBool(ESetting.FeatureCollaboration)
    }

    fun isCollabAvailable(): Boolean {
        // All three must hold: the feature setting, a non-null mVccsConferenceApiOld, and the
        // CollaborationEnabled setting. Dropping the API check would report availability before
        // that instance exists.
        return isCollabFeatureEnabled()
                && mVccsConferenceApiOld != null
                && mSettingsC.getBool(ESetting.CollaborationEnabled)
    }

    /**
     * Null and already-disposed handles are skipped, so destroy can pass every field whether or
     * not it was ever assigned. The lock is the controller instance.
     */
    @Synchronized
    private fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    fun destroy() {
        Log.d(TAG, "destroy: ")
        // leaveConference and disableCollabAccount run before any disposable is disposed, and
        // mLeaveConferenceInProgress is reset only at the very end. Any state they set while
        // running is therefore cleared afterwards.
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
        BriaGraph.getProvisioning().detachObserver(mProvisioningCtrlObserver)

        // These are cleared last so that nothing touched above sees them already null.
        monitoredConference = null
        mScheduledConference = null
        lastMonitoredConference = null
        conferenceChatInfo = null

        mLeaveConferenceInProgress = false
    }

    private fun notifyObserver(notification: INotificationAction<ICollaborationObserver>) {
        mObservers.notifyObservers(notification)
    }

    fun getObservable(): IObservable<ICollaborationObserver> {
        // The delegate itself is returned, so observers attached through it are the same ones
        // notified by notifyObserver.
        return mObservers
    }

    fun getCollabXmppChatInfoObservable(): Observable<Optional<CollabXmppChatInfo>> {
        return mCollabXmppChatInfoSubject
    }

    fun shouldKeepCollabOverlayScreen(): Boolean {
        return mKeepCollabOverlayScreen
    }

    companion object {
        private const val TAG = "CollaborationController"

        // Clears the screen share values when the network is lost during an active share
        private fun onNetworkStateChanged(collaborationController: CollaborationController, event: NetworkStateReceiver.NetworkEvent) {
            val (networkAvailable) = event
            // The update is fired on every network event during an active share, including when
            // the network comes back. Values are reset only when the network is down, and the
            // presenter handle is kept across the reset.
            if (collaborationController.mScreenshareConfig != null && collaborationController.mScreenshareConfig!!.isActive) {
                if (!networkAvailable) {
                    collaborationController.mScreenshareConfig!!.updateValues(false, "", false, collaborationController.mScreenshareConfig!!.presenterHandle)
                }
                collaborationController.fireOnScreenshareUpdate()
            }
        }

        private fun onCallsApiReady(collaborationController: CollaborationController, x: CallsApiImpl) {
            // The instance is stored so that destroy can remove the same listener later.
            collaborationController.callsApiImpl = x
            x.addListener(collaborationController.mCallsApiListener)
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

        private fun debug(ps: VccsConference.ParticipantStatus?): String {
            // A null participant prints "null" rather than throwing. Fields that are themselves
            // null are printed as "null" by string concatenation.
            return if (ps == null) "null" else ("id: " + ps.userId
                    + " call status: " + ps.callStatus
                    + " " + ps.xmppUsername
                    + " " + ps.displayName)
        }

        /**
         * Each entry is prefixed with ", ". Two participants give ", id: 1 call status: … , id: 2
         * call status: …". An empty list gives "" and a null list gives "null".
         */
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
