package com.lanvino.common.controller.collaboration.utils;

import java.util.Objects;

/**
 * A conference's screen share: whether it runs, the URL to watch it at (hasUrl: an alternative link the server
 * named) and the presenter's participant handle. Compared by value. (Java, as callers use both isActive() and
 * isActive.)
 */
public class ScreenShareConfig {
    private boolean mActive;
    private String mUrl;
    private boolean mHasUrl;
    private int mPresenterHandle;

    public ScreenShareConfig(boolean isActive, String url, boolean hasUrl, int presenterHandle) {
        updateValues(isActive, url, hasUrl, presenterHandle);
    }

    public ScreenShareConfig(ScreenShareConfig other) {
        this(other.mActive, other.mUrl, other.mHasUrl, other.mPresenterHandle);
    }

    public void updateValues(boolean isActive, String url, boolean hasUrl, int presenterHandle) {
        mActive = isActive;
        mUrl = url;
        mHasUrl = hasUrl;
        mPresenterHandle = presenterHandle;
    }

    public boolean isActive() { return mActive; }
    public String getUrl() { return mUrl; }
    public int getPresenterHandle() { return mPresenterHandle; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScreenShareConfig)) return false;
        ScreenShareConfig other = (ScreenShareConfig) o;
        return mActive == other.mActive && Objects.equals(mUrl, other.mUrl) && mHasUrl == other.mHasUrl
                && mPresenterHandle == other.mPresenterHandle;
    }

    @Override
    public int hashCode() { return Objects.hash(mActive, mUrl, mHasUrl, mPresenterHandle); }
}
