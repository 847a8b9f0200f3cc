package com.lanvino.common.controller.provisioning.core;

import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

/**
 * Log-in to the provisioning server. LoggedOut -> logIn -> InProgress -> LoggedIn (the server accepted the user, who
 * becomes the settings owner) or back to LoggedOut with an error. logOut takes a LoggedIn user out at once. The user
 * stays logged in across restarts: the settings keep the owner. (Java, as Kotlin callers read both loginState and
 * getLoginState().)
 */
public class Provisioning {
    private static final String TAG = "Provisioning";
    private final Object mLock = new Object();
    private final SyncObservableDelegate<IProvisioningObserver> mObservers = new SyncObservableDelegate<>();
    private final Settings mSettings;
    private volatile EProvisioningState mLoginState;

    public Provisioning(Settings settings) {
        mSettings = settings;
        mLoginState = settings.getOwner().isEmpty() ? EProvisioningState.LoggedOut : EProvisioningState.LoggedIn;
    }

    public EProvisioningState getLoginState() {
        return mLoginState;
    }

    /** Held weakly. */
    public void attachObserver(IProvisioningObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    public void detachObserver(IProvisioningObserver observer) {
        mObservers.detachObserver(observer);
    }

    /** Starts a log-in when logged out; it completes on a worker thread. */
    public void logIn(String username, String password, String serverUrl) {
        synchronized (mLock) {
            if (mLoginState != EProvisioningState.LoggedOut) {
                Log.w(TAG, "logIn: already " + mLoginState);
                return;
            }
            mLoginState = EProvisioningState.InProgress;
        }
        notifyStateChanged();
        ThreadExecutors.scheduleWork(() -> {
            ProvisioningError error = new ProvisioningRequest(ProvisioningRequest.ERequestType.Login, username, password, serverUrl).send();
            if (error == null) {
                mSettings.setOwner(username);
                mLoginState = EProvisioningState.LoggedIn;
                notifyStateChanged();
            } else {
                Log.w(TAG, "logIn failed: " + error);
                mLoginState = EProvisioningState.LoggedOut;
                notifyStateChanged();
                mObservers.notifyObservers(observer -> observer.onProvisioningError(error));
            }
        });
    }

    /** Logs the user out at once: loginState is LoggedOut when this returns. */
    public void logOut() {
        synchronized (mLock) {
            if (mLoginState != EProvisioningState.LoggedIn) return;
            mLoginState = EProvisioningState.LoggedOut;
        }
        mSettings.setOwner("");
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        mObservers.notifyObservers(IProvisioningObserver::onProvisioningStateChanged);
    }
}
