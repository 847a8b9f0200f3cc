/*
 * Defines the callbacks for conference events, each with an empty default body, so an implementer
 * overrides only the events it cares about. Parameters that are nullable here, such as the call
 * error and the join link, must be handled as null by any override.
 */
package com.lanvino.common.controller.collaboration

import android.net.Uri
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.util.BriaError

/** Hears what happens to the conference (on the thread the change came on); each does nothing unless overridden. */
interface ICollaborationObserver {
    fun onVccsConnectionChanged(connected: Boolean) {}
    fun onConferenceChanged(conference: SimpleVccsConference) {}
    /** [reason]: a string resource. */
    fun onCollabError(reason: Int) {}
    /**
     * Gets the three kinds of change as separate lists, while onNewParticipantList receives a
     * whole list. The parameters are ArrayList, not List, so overrides receive a mutable type.
     */
    fun onParticipantListChanged(
        added: ArrayList<VccsConference.ParticipantStatus>,
        removed: ArrayList<VccsConference.ParticipantStatus>,
        updated: ArrayList<VccsConference.ParticipantStatus>
    ) {}
    fun onNewParticipantList(participants: ArrayList<VccsConference.ParticipantStatus>) {}
    fun onCollabCallError(error: BriaError?) {}
    fun OnCollabSubscribeFail(error: String) {}
    fun onCollabConnectionFailed() {}
    fun onCollabEnded() {}
    fun onScreenshareStarted(url: String) {}
    fun onScreenshareStopped() {}
    fun onScreenshareUpdate() {}
    fun onPresenterInfoChanged() {}
    fun onSelfKicked() {}
    fun onSelfJoinedConference() {}
    fun onSelfNetworkMuteChanged() {}
    fun onCollabChatStarted() {}
    fun onParticipantVoiceActivityChanged(voiceActivityChange: VccsConference.OnVoiceActivityChanged) {}
    fun onPinSubscriptionFailed(wrongPin: String) {}
    fun onPinSubscriptionSuccess(okPin: String) {}
    fun onConferenceLockedSubscribeFailed() {}
    fun onNetworkRecordingChanged(networkRecording: Boolean) {}
    fun onConferenceIsLocked() {}
    fun onPinRequired() {}
    fun onCollabKillActivity() {}
    /**
     * joinLink may be null, while sourcePath is always given.
     */
    fun onRequestVccsPrompt(joinLink: Uri?, sourcePath: String) {}
    fun onSameVccsJoinRequested() {}
}
