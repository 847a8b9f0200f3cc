/*
 * Holds one conference's state for the controller as plain fields. Four fields are fixed by the
 * constructor; the rest start at defaults and change through setters as the server reports or the
 * user acts. The class stores values without checking or linking them, and toString summarises a
 * few of them.
 */
package com.lanvino.common.controller.collaboration.utils;

import com.counterpath.sdk.pb.VccsConference;

/**
 * The conference the controller follows: where it is (server, subscription code), how it is joined (as a guest, with
 * a PIN), and what the server last told of it (details, handle, bridge, layout, locks, recording) and what this user
 * set on it. (Java, as the controller uses both getter/setter calls and property syntax.)
 */
public class SimpleVccsConference {
    /**
     * These say where and how the conference was reached. They are final, so a different server,
     * code or guest identity needs a new object.
     */
    private final String mWebSocketURL;
    private final String mSubscriptionCode;
    private final boolean mGuestAccess;
    private final String mGuestAccessDisplayName;
    /**
     * Null until setDetails is called.
     */
    private VccsConference.ConferenceDetails mDetails;
    /**
     * The handle, id and host conference id start at -1 until they are set.
     */
    private long mHandle = -1;
    private long mId = -1;
    private long mHostConferenceId = -1;
    /**
     * The bridge address and PIN start as empty strings, not null.
     */
    private String mBridgeSip = "";
    private String mPin = "";
    /**
     * Layout and resolution are plain ints that start at 0. The setters store any value as given.
     */
    private int mVideoLayout;
    private int mVideoResolution;
    /**
     * All flags start false.
     */
    private boolean mUnsubscribed, mConferenceLock, mChime, mHost, mModerated, mHostInConference, mNetworkRecording;
    private boolean mHasDropBox, mAutoRecording, mMuteAllParticipant, mLockBridgeMute, mLocalRecording, mPinRequired, mCalled;

    public SimpleVccsConference(String webSocketURL, String subscriptionCode, boolean guestAccess, String guestAccessDisplayName) {
        mWebSocketURL = webSocketURL;
        mSubscriptionCode = subscriptionCode;
        mGuestAccess = guestAccess;
        mGuestAccessDisplayName = guestAccessDisplayName;
    }

    public String getWebSocketURL() { return mWebSocketURL; }
    public String getSubscriptionCode() { return mSubscriptionCode; }
    public boolean isGuestAccess() { return mGuestAccess; }
    public String getGuestAccessDisplayName() { return mGuestAccessDisplayName; }
    public VccsConference.ConferenceDetails getDetails() { return mDetails; }
    public void setDetails(VccsConference.ConferenceDetails details) { mDetails = details; }
    public long getHandle() { return mHandle; }
    public void setHandle(long handle) { mHandle = handle; }
    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public void setHostConferenceId(long hostConferenceId) { mHostConferenceId = hostConferenceId; }
    public String getBridgeSip() { return mBridgeSip; }
    public void setBridgeSip(String bridgeSip) { mBridgeSip = bridgeSip; }
    public String getPin() { return mPin; }
    public void setPin(String pin) { mPin = pin; }
    public int getVideoLayout() { return mVideoLayout; }
    public void setVideoLayout(int videoLayout) { mVideoLayout = videoLayout; }
    public int getVideoResolution() { return mVideoResolution; }
    public void setVideoResolution(int videoResolution) { mVideoResolution = videoResolution; }
    public boolean isUnsubscribed() { return mUnsubscribed; }
    public void setUnsubscribed(boolean unsubscribed) { mUnsubscribed = unsubscribed; }
    public boolean isConferenceLock() { return mConferenceLock; }
    public void setConferenceLock(boolean conferenceLock) { mConferenceLock = conferenceLock; }
    public boolean isChime() { return mChime; }
    public void setChime(boolean chime) { mChime = chime; }
    public boolean isHost() { return mHost; }
    public void setHost(boolean host) { mHost = host; }
    public void setIsModerated(boolean moderated) { mModerated = moderated; }
    public void setHostInConference(boolean hostInConference) { mHostInConference = hostInConference; }
    public boolean isNetworkRecording() { return mNetworkRecording; }
    public void setIsNetworkRecording(boolean networkRecording) { mNetworkRecording = networkRecording; }
    public void setHasDropBox(boolean hasDropBox) { mHasDropBox = hasDropBox; }
    public void setIsAutoRecording(boolean autoRecording) { mAutoRecording = autoRecording; }
    public boolean isMuteAllParticipant() { return mMuteAllParticipant; }
    public void setMuteAllParticipant(boolean muteAllParticipant) { mMuteAllParticipant = muteAllParticipant; }
    public boolean isLockBridgeMute() { return mLockBridgeMute; }
    public void setLockBridgeMute(boolean lockBridgeMute) { mLockBridgeMute = lockBridgeMute; }
    public boolean getLocalRecording() { return mLocalRecording; }
    public void setLocalRecording(boolean localRecording) { mLocalRecording = localRecording; }
    public boolean isPinRequired() { return mPinRequired; }
    public void setPinRequired(boolean pinRequired) { mPinRequired = pinRequired; }
    public boolean isCalled() { return mCalled; }
    public void setCalled(boolean called) { mCalled = called; }

    @Override
    public String toString() {
        // Leaves out the PIN, the guest display name, the details and most flags. "guest" and
        // "unsubscribed" appear only when true. Example: id 7, not host, guest access, still
        // subscribed ends in "', host false, guest)".
        return "SimpleVccsConference(" + mId + ", " + mWebSocketURL + ", code '" + mSubscriptionCode + "', bridge '" + mBridgeSip
                + "', host " + mHost + (mGuestAccess ? ", guest" : "") + (mUnsubscribed ? ", unsubscribed" : "") + ")";
    }
}
