package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;

/**
 * One call as the CallManager keeps it, from its first SDK event to its end. The CallManager writes the state
 * fields on the SDK's thread; everyone else reads them.
 */
public class CallData {
    /** What a call is placed for. */
    public enum ECallType { Generic }

    /** The SDK conversation's handle. */
    public final int callId;
    /** The app account the call runs on; null when no account holds its SDK account's address. */
    public final Account account;
    /** user@domain of the other side. */
    public final String remoteUserWithDomain;
    public volatile String remoteDisplayName;
    private final boolean mIncoming;
    private final boolean mVccsCall;
    private final boolean mVideoCall;

    public volatile ECallStates callState;
    /** Held from here. */
    public volatile boolean onHold;
    /** Held by the other side. */
    public volatile boolean remoteHold;
    /** Hold was asked for and the SDK has not yet told it happened. */
    public volatile boolean isAboutToBeHeld;
    public volatile boolean isMuted;
    /** Merged with the other calls into a local conference. */
    public volatile boolean inConference;
    /** The SIP account a push notification brought the call in on; -1 when the call did not come by push. */
    public int pushCallSipAccountId = -1;
    public final HandoverData handoverData = new HandoverData();

    public final long startTime = System.currentTimeMillis();
    /** When the call first connected; 0 while it never has. */
    public volatile long connectTime;
    /** The SIP code it ended with, and whether the other side ended it. */
    public volatile int endCode;
    public volatile boolean endedByRemote;

    public CallData(int callId, Account account, String remoteUserWithDomain, String remoteDisplayName,
                    boolean incoming, boolean vccsCall, boolean videoCall, ECallStates callState) {
        this.callId = callId;
        this.account = account;
        this.remoteUserWithDomain = remoteUserWithDomain;
        this.remoteDisplayName = remoteDisplayName;
        mIncoming = incoming;
        mVccsCall = vccsCall;
        mVideoCall = videoCall;
        this.callState = callState;
    }

    public boolean isIncoming() { return mIncoming; }

    /** A call to a conference (VCCS) bridge. */
    public boolean isVccsCall() { return mVccsCall; }

    /** A call to the bridge of a conference this user hosts (the conference the collaboration controller follows). */
    public boolean isHostedCollab() {
        SimpleVccsConference conference = mVccsCall ? BriaGraph.INSTANCE.getCollaborationController().getMonitoredConference() : null;
        return conference != null && conference.isHost();
    }

    public boolean isVideoCall() { return mVideoCall; }

    /** Ended without ever connecting. */
    public boolean isMissed() { return mIncoming && callState == ECallStates.STATE_DISCONNECTED && connectTime == 0 && endedByRemote; }

    @Override
    public String toString() { return "CallData(" + callId + ", " + remoteUserWithDomain + ", " + callState + ")"; }

    /**
     * A change of network during the call: when it started, when the SIP stack answered it, and when media flowed
     * again (-1: not yet). receivedMediaPackets is the packet count seen after the answer (-1: none seen yet).
     */
    public static class HandoverData {
        public long startTimestamp = -1;
        public long responseReceivedTimestamp = -1;
        public long mediaReceivedTimestamp = -1;
        public long receivedMediaPackets = -1;

        public boolean inProgress() { return startTimestamp != -1; }

        public boolean responseReceived() { return responseReceivedTimestamp != -1; }

        /** The first packet count after the answer is known; media flows once it grows. */
        public boolean waitingForMedia() { return receivedMediaPackets != -1; }

        public boolean finishedSuccessful() { return mediaReceivedTimestamp != -1; }

        public void clear() {
            startTimestamp = -1;
            responseReceivedTimestamp = -1;
            mediaReceivedTimestamp = -1;
            receivedMediaPackets = -1;
        }
    }
}
