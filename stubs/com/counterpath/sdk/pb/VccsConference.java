// Stand-in of the maker's SIP/XMPP SDK for this build, written from the app's calls.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Conference (VCCS) messages. Java with public fields, so that the app's getter calls and property reads both work.
 * Account handles are ints, conference handles longs, participant handles (participant numbers) ints.
 */
public final class VccsConference {
    private VccsConference() {}

    public enum VideoLayout {
        GRID(0), FOCUS(1), PRESENTATION(2);
        private final int value;
        VideoLayout(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /** One conference as seen by the account it is sent to (socketModerator, socketParticipantNumber: that account's). */
    public static final class ConferenceDetails {
        public long id;
        public String bridgeNumber = "";
        public int currentVideoLayout;
        public int videoResolution;
        public boolean participantLocked, entryTone, exitTone, hosted, hostInConference, isRecording, socketModerator;
        public boolean isConferenceLive;
        /** -1 while the account has no participant number in it. */
        public int socketParticipantNumber = -1;

        public long getId() { return id; }
        public String getBridgeNumber() { return bridgeNumber; }
        public int getCurrentVideoLayout() { return currentVideoLayout; }
        public int videoResolution() { return videoResolution; }
        public boolean getParticipantLocked() { return participantLocked; }
        public boolean getEntryTone() { return entryTone; }
        public boolean getExitTone() { return exitTone; }
        public boolean getHosted() { return hosted; }
        public boolean getHostInConference() { return hostInConference; }
        public boolean getisRecording() { return isRecording; }
        public boolean getSocketModerator() { return socketModerator; }
    }

    public static final class ConferenceListChange {
        public ConferenceDetails conferenceDetails;
        public ConferenceDetails getConferenceDetails() { return conferenceDetails; }
    }

    public static final class ConferenceListUpdatedEvent {
        public List<ConferenceListChange> conferenceListChange = new ArrayList<>();
        public List<ConferenceListChange> getConferenceListChange() { return conferenceListChange; }
    }

    public static final class OnConferenceListUpdated {
        public int vccsAccountHandle;
        public ConferenceListUpdatedEvent conferenceListUpdatedEvent = new ConferenceListUpdatedEvent();
        public int getVccsAccountHandle() { return vccsAccountHandle; }
        public ConferenceListUpdatedEvent getConferenceListUpdatedEvent() { return conferenceListUpdatedEvent; }
    }

    public static final class OnQueryConferenceListFailure {
        public int vccsAccountHandle;
        public String onQueryConferenceListFailureReason = "";
        public String getOnQueryConferenceListFailureReason() { return onQueryConferenceListFailureReason; }
    }

    /** callStatus: see the CALL_STATUS constants. participantNumber is the participant handle. */
    public static final class ParticipantStatus {
        public static final int CALL_STATUS_NONE = 0, CALL_STATUS_CONNECTED = 2, CALL_STATUS_KICKED = 3;
        public int participantNumber;
        public int callStatus;
        public String userId = "", displayName = "", xmppUsername = "";
        public boolean isMuted, isModerator, hasVideoFloor, isRecording;

        public int getParticipantNumber() { return participantNumber; }
        public int getCallStatus() { return callStatus; }
        public boolean getIsMuted() { return isMuted; }
        public boolean getHasVideoFloor() { return hasVideoFloor; }
    }

    public static final class ParticipantListChange {
        public ParticipantStatus participantStatus;
        public ParticipantStatus getParticipantStatus() { return participantStatus; }
    }

    /** Always the whole list of the participants in the call (and a kicked one, once, with CALL_STATUS_KICKED). */
    public static final class ParticipantListUpdatedEvent {
        public List<ParticipantListChange> participantListUpdatedEvent = new ArrayList<>();
        public List<ParticipantListChange> getParticipantListUpdatedEvent() { return participantListUpdatedEvent; }
        public int getParticipantListChangeCount() { return participantListUpdatedEvent.size(); }
    }

    public static final class OnParticipantListUpdated {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public ParticipantListUpdatedEvent participantListUpdatedEvent = new ParticipantListUpdatedEvent();
        public long getVccsConferenceHandle() { return vccsConferenceHandle; }
        public ParticipantListUpdatedEvent getParticipantListUpdatedEvent() { return participantListUpdatedEvent; }
    }

    public static final class ScreenSharingInfo {
        public String name = "", value = "";
        public String getName() { return name; }
        public String getValue() { return value; }
    }

    public static final class ScreenShareConfigEvent {
        public List<ScreenSharingInfo> screenSharingInfo = new ArrayList<>();
        public String screenShareURL = "";
        public int vccsConferenceParticipantHandle = -1;
        public boolean screenShareActive;
        public List<ScreenSharingInfo> getScreenSharingInfoList() { return screenSharingInfo; }
        public String getScreenShareURL() { return screenShareURL; }
        public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
        public boolean getScreenShareActive() { return screenShareActive; }
    }

    public static final class OnScreenShareConfigChanged {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public ScreenShareConfigEvent screenShareConfigEvent = new ScreenShareConfigEvent();
        public ScreenShareConfigEvent getScreenShareConfigEvent() { return screenShareConfigEvent; }
        public String getScreenShareURL() { return screenShareConfigEvent.screenShareURL; }
    }

    public static final class OnSetScreenSharePresenter {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public int vccsConferenceParticipantHandle;
    }

    public static final class OnScreenShareCommandFailure {
        public int vccsAccountHandle;
        public String vccsConferenceParticipantFailureReason = "";
        public String getVccsConferenceParticipantFailureReason() { return vccsConferenceParticipantFailureReason; }
    }

    public static final class OnMixerOptionsCommandFailure {
        public int vccsAccountHandle;
        public String subscribeFailureReason = "";
        public String getSubscribeFailureReason() { return subscribeFailureReason; }
    }

    /** The flags of setConferenceConfig say which values to set. */
    public static final class ConferenceConfigEvent {
        public static final int SET_DROPBOX_TOKEN = 1, SET_AUTO_RECORD = 2, SET_PARTICIPANT_PIN = 4;
        public String dropBoxToken = "";
        public boolean autoRecord;
        public String participantPin = "";
        public String getDropBoxToken() { return dropBoxToken; }
        public boolean getAutoRecord() { return autoRecord; }
    }

    public static final class OnQueryConferenceConfig {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public ConferenceConfigEvent conferenceConfigEvent;
        public ConferenceConfigEvent getConferenceConfigEvent() { return conferenceConfigEvent; }
    }

    public static final class OnQueryConferenceConfigFailure {
        public int vccsAccountHandle;
        public String onQueryConferenceConfigFailureReason = "";
        public String getOnQueryConferenceConfigFailureReason() { return onQueryConferenceConfigFailureReason; }
    }

    public static final class OnSetConferenceConfig {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
    }

    public static final class OnSetConferenceConfigFailure {
        public int vccsAccountHandle;
        public String onSetConferenceConfigFailureReason = "";
        public String getOnSetConferenceConfigFailureReason() { return onSetConferenceConfigFailureReason; }
    }

    public static final class OnVoiceActivityChanged {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public int vccsConferenceParticipantHandle;
        public boolean active;
        public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
    }

    public static final class OnConferenceModeUpdated {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public boolean participantLocked, othersMuted, muteLocked;
        @Override public String toString() {
            return "OnConferenceModeUpdated(" + vccsConferenceHandle + ", locked " + participantLocked + ", othersMuted "
                    + othersMuted + ", muteLocked " + muteLocked + ")";
        }
    }

    /** What the app asks to join with (the subscription code, or the bridge when there is no code). */
    public static final class SubscribeRequest {
        public String bridge = "", subscriptionCode = "", pin = "", locale = "";
        public int role;
    }

    /** Credentials of the SIP account that dials the bridge (directSIPAddress) for this participant. */
    public static final class SIPProvisioning {
        public String userName = "", password = "", domain = "", displayName = "";
    }

    /** Unlike elsewhere, the conference handle is an int here (the app compares it with -1 and widens it). */
    public static final class SubscribeEvent {
        public int vccsAccountHandle;
        public int vccsConferenceHandle;
        public String directSIPAddress = "";
        public SIPProvisioning directSIPProvisioning = new SIPProvisioning();
        public int getVccsConferenceHandle() { return vccsConferenceHandle; }
    }

    public static final class OnUnsubscribe {
        public Integer vccsAccountHandle;
        public Integer getVccsAccountHandle() { return vccsAccountHandle; }
    }

    public static final class OnUnsubscribeFailure {
        public int vccsAccountHandle;
        public String unsubscribeFailureReason = "";
        public String getUnsubscribeFailureReason() { return unsubscribeFailureReason; }
    }

    public static final class XMPPAccountInfoEvent {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public String displayName = "", userName = "", password = "", domain = "", proxy = "";
    }

    public static final class ConferenceConnectionInfoEvent {
        public int vccsAccountHandle;
        public String subscriptionCode = "", bridge = "";
        public boolean pinRequired;
    }

    public static final class ConferenceInviteEvent {
        public int vccsAccountHandle;
        public long vccsConferenceHandle;
        public String joinUrl = "", textInvite = "";
    }

    /** request: "subscribe", "connectionInfo", "xmppAccountInfo" or "invite"; reason e.g. CONFERENCE_NOT_FOUND. */
    public static final class OnRequestFailure {
        public int vccsAccountHandle;
        public String request = "", reason = "";
    }
}
