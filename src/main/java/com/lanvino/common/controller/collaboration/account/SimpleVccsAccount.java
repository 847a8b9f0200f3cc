package com.lanvino.common.controller.collaboration.account;

import com.counterpath.sdk.SipVccsAccountApi;

/**
 * A VCCS (conference server) account: its SDK handle and settings, its state, and the direct SIP account (and the
 * number it dials) that carries the conference call. Login is required when it logs in as a user, not as a guest.
 * (Java, as the controller uses both getter calls and property reads.)
 */
public class SimpleVccsAccount {
    private final String mWebSocketURL;
    private final String mUsername;
    private final String mPassword;
    private String mDisplayName;
    private int mId = -1;
    private boolean mIsLoginRequired;
    private EAccountState mState = EAccountState.UNREGISTERED;
    private Integer mDirectAccountId;
    private String mDirectNumber = "";

    public SimpleVccsAccount(String webSocketURL, String username, String password, String displayName) {
        mWebSocketURL = webSocketURL;
        mUsername = username;
        mPassword = password;
        mDisplayName = displayName;
        mIsLoginRequired = !username.isEmpty();
    }

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }
    public boolean getIsLoginRequired() { return mIsLoginRequired; }
    public void setIsLoginRequired(boolean loginRequired) { mIsLoginRequired = loginRequired; }
    public EAccountState getState() { return mState; }
    public void setState(EAccountState state) { mState = state; }
    public Integer getDirectAccountId() { return mDirectAccountId; }
    public void setDirectAccountId(Integer directAccountId) { mDirectAccountId = directAccountId; }
    public String getDirectNumber() { return mDirectNumber; }
    public void setDirectNumber(String directNumber) { mDirectNumber = directNumber; }
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    public String getUsername() { return mUsername; }
    public String getWebSocketURL() { return mWebSocketURL; }

    public SipVccsAccountApi.Settings getSdkSettings() {
        return new SipVccsAccountApi.Settings(mWebSocketURL, mUsername, mPassword, mDisplayName);
    }

    @Override
    public String toString() {
        return "SimpleVccsAccount(" + mId + ", " + (mUsername.isEmpty() ? "guest" : mUsername) + " at " + mWebSocketURL
                + ", " + mState + ", direct " + mDirectAccountId + ")";
    }
}
