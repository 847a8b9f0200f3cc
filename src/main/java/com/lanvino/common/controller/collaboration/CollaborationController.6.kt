package com.lanvino.common.controller.collaboration

import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.util.Log
import com.lanvino.common.util.Preconditions
import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.disposables.Disposable

/**
 * Tracks one monitored conference and its account. Each setter writes the local model first and
 * then sends a request, keeping one disposable per kind of request so a newer request cancels the
 * older one.
 */
class CollaborationController(private val mPhoneC: PhoneController) {
    // Deferred action, run once a host has joined the conference
    private var mPendingActiveConference: Runnable? = null

    // Network recording/mixer setting for active conference
    private var mNetworkRecordingDisposable: Disposable? = null
    private var mSetVideoLayoutDisposable: Disposable? = null
    private var mSetVideoResolutionDisposable: Disposable? = null
    private var mMuteParticipantDisposable: Disposable? = null
    private var mMuteOthersParticipantDisposable: Disposable? = null
    private var mLockBridgeMuteDisposable: Disposable? = null
    private var mChimeDisposable: Disposable? = null
    
    private var mRecordingCallDisposable: Disposable? = null

    private var mUnsubscribeConferenceDisposable: Disposable? = null

    fun setChime(chimeActive: Boolean) {
        if (monitoredConference != null && mVccsAccount != null) {
            monitoredConference!!.isChime = chimeActive
            // Disposing the previous subscription drops its result, so only the latest chime
            // request is tracked.
            dispose(mChimeDisposable)
            mChimeDisposable = mVccsConferenceApiRx!!.setChimeStatus(mVccsAccount!!.id, monitoredConference!!.handle, chimeActive)
                    .subscribe(
                            { },
                            { e -> Log.e("CollaborationController", "setChime failed.  Reason: ", e) }
                    )
        }
    }


    fun setMuteAllParticipant(muteAll: Boolean) {
        // Only a moderator may mute the other participants
        val selfParicipant = ParticipantManager.getSelf()
        // selfId stays -1 unless self is a moderator and an account exists, and -1 blocks the
        // request.
        val selfId = if(selfParicipant != null && selfParicipant.isModerator && mVccsAccount != null) mVccsAccount!!.id else -1
        if (monitoredConference != null && selfId != -1) {
            // The local flag changes before the server answers and is not rolled back on failure,
            // so the getter reports it at once.
            monitoredConference!!.isMuteAllParticipant = muteAll
            dispose(mMuteParticipantDisposable)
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

    var isLockBridgeMute: Boolean
        get() = monitoredConference != null && monitoredConference!!.isLockBridgeMute
        set(lockBridgeMute) {
            // Only a moderator may lock the bridge mute
            val selfParticipant = ParticipantManager.getSelf()
            // As with mute-all, only a moderator with an account gets past the -1 check.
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
     * -1 when no conference is monitored.
     */
    val videoLayout: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoLayout else -1

    var videoResolution: Int
        get() = if (monitoredConference != null) monitoredConference!!.videoResolution else -1
        set(videoResolution) {
            if (monitoredConference != null && mVccsAccount != null) {
                monitoredConference!!.videoResolution = videoResolution
                dispose(mSetVideoResolutionDisposable)
                Log.d("CollaborationController", "setting meeting video resolution: $videoResolution")
                // The value is cached locally first, so the getter returns it even if this request
                // fails.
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

    private var mScreenshareConfig: ScreenShareConfig? = null

    private var mVccsConferenceApiOld: SipVccsConferenceApi? = null
    private var mVccsConferenceApiRx: ISipVccsConferenceApi? = null
    private var mVccsAccount: SimpleVccsAccount? = null
    private var monitoredConference: SimpleVccsConference? = null

    fun setRecordingCall(isRecording: Boolean) {
        // Throws if the conference API is unavailable, before any other check runs.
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
        // Recording is only set through a registered account.
        if (mVccsAccount == null || mVccsAccount!!.state != EAccountState.REGISTERED) {
            Log.w("CollaborationController", "Cannot use this account to set call recording: $mVccsAccount")
            return
        }
        // When turning off recording is not possible, nothing happens: neither the local flag nor
        // the server is updated.
        if (mPhoneC.isTurnOffRecordingPossible) {
            // setLocalRecording checks this flag to decide whether the deferred action may run.
            monitoredConference!!.localRecording = isRecording
            dispose(mRecordingCallDisposable)
            // The request goes out at once when this client hosts or the conference is live.
            // Otherwise it is held in mPendingActiveConference, and a later call replaces any
            // action still held.
            if (!monitoredConference!!.isHost && !isConferenceLive) {
                // Deferred until a host joins the conference
                mPendingActiveConference = Runnable {
                    // The conference is read when the action runs, not when it is queued, so the
                    // handle is the one current at that time. self and isRecording are fixed when
                    // the action is queued.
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

    private fun updateParticipants(statuses: List<VccsConference.ParticipantStatus>) {
        Log.d("CollaborationController", "Statuses: " + debug(statuses))
        val details = if (monitoredConference == null) null else monitoredConference!!.details
        val diff = ParticipantManager.updateParticipants(statuses, details)
        Log.d("CollaborationController", "Participants list diff calculated: $diff")
        Log.d("CollaborationController", "Left: " + debug(diff.left))
        Log.i("CollaborationController", "updateParticipants: SocketParticipantNumber = " + (details?.socketParticipantNumber ?: -1))
        if (diff.isNewList) {
            // A fresh list is announced only once the details carry a socket participant number;
            // -1 counts as not assigned.
            if (details != null && details.socketParticipantNumber != -1) {
                fireOnNewParticipantList(diff.joined)
            }
        } else {
            fireOnParticipantListChanged(diff.joined, diff.left, diff.updated)
        }
        if (diff.isSelfChanged) {
            val self = ParticipantManager.getSelf()
            fireOnSelfNetworkMuteChanged()
            // The group chat is left before listeners are told of the kick.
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
                // A host arriving is the point where a deferred recording request is sent.
                setLocalRecording()
            } else {
                Log.d("CollaborationController", "updateParticipants: host has left the conference")
            }
        }
        if (mScreenshareConfig != null) {
            if (diff.isPresenterChanged) {
                fireOnPresenterInfoChanged()
            }
            // Screenshare state is dropped when no participant matches the presenter handle any
            // longer.
            if (ParticipantManager.findById(mScreenshareConfig!!.presenterHandle) == null) {
                mScreenshareConfig = null
                fireOnScreenshareStopped()
            }
        }
        
    }

    private fun setLocalRecording() {
        // The pending action runs at most once and is then cleared. It runs only while
        // localRecording is true; otherwise it stays queued.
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
     * Returns 0 on every path. The account id comes from the callback when it carries one, else
     * from the current account, else -1, and is only logged. Cleanup runs at most once per
     * conference because isUnsubscribed is set.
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
            // Participants and screenshare state are reset before the account is disabled.
            ParticipantManager.clear(true)
            mScreenshareConfig = null
            monitoredConference!!.isUnsubscribed = true
            Log.d("CollaborationController", "Conference unsubscribed for " + if (mVccsAccount == null) "NULL" else mVccsAccount!!.username)
            Log.d("CollaborationController", "Disabling VCCS account $vccsAccountId")
            disableCollabAccount()
        }
        return 0
    }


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





    fun setNetworkRecording(enabled: Boolean) {
        if (monitoredConference != null && mVccsAccount != null) {
            // Network recording is not cached locally here; the getter reads isNetworkRecording
            // from the conference model.
            dispose(mNetworkRecordingDisposable)
            mNetworkRecordingDisposable = mVccsConferenceApiRx!!.setNetworkRecording(mVccsAccount!!.id, monitoredConference!!.handle, enabled)
                    .subscribe(
                            { },
                            { e -> Log.e("CollaborationController", "Set network recording failed. Reason: ", e) }
                    )
        }
    }
}
