package com.lanvino.common.controller.provisioning.core

import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors

/**
 * Log-in to the provisioning server. LoggedOut -> logIn -> InProgress -> LoggedIn (the server accepted the user, who
 * becomes the settings owner) or back to LoggedOut with an error. logOut takes a LoggedIn user out at once. The user
 * stays logged in across restarts: the settings keep the owner.
 */
class Provisioning(private val settings: Settings) {
    private val lock = Any()
    private val observers = SyncObservableDelegate<IProvisioningObserver>()

    @Volatile
    var loginState: EProvisioningState =
        if (settings.owner.isEmpty()) EProvisioningState.LoggedOut else EProvisioningState.LoggedIn
        private set

    /** Held weakly. */
    fun attachObserver(observer: IProvisioningObserver) = observers.attachWeakObserver(observer)

    fun detachObserver(observer: IProvisioningObserver) = observers.detachObserver(observer)

    /** Starts a log-in when logged out; it completes on a worker thread. */
    fun logIn(username: String, password: String, serverUrl: String?) {
        synchronized(lock) {
            if (loginState != EProvisioningState.LoggedOut) {
                Log.w(TAG, "logIn: already $loginState")
                return
            }
            loginState = EProvisioningState.InProgress
        }
        notifyStateChanged()
        ThreadExecutors.scheduleWork {
            val error = ProvisioningRequest(ProvisioningRequest.ERequestType.Login, username, password, serverUrl).send()
            if (error == null) {
                settings.owner = username
                changeState(EProvisioningState.LoggedIn)
            } else {
                Log.w(TAG, "logIn failed: $error")
                changeState(EProvisioningState.LoggedOut)
                observers.notifyObservers { it.onProvisioningError(error) }
            }
        }
    }

    /** Logs the user out at once: loginState is LoggedOut when this returns. */
    fun logOut() {
        synchronized(lock) {
            if (loginState != EProvisioningState.LoggedIn) return
            loginState = EProvisioningState.LoggedOut
        }
        settings.owner = ""
        notifyStateChanged()
    }

    private fun changeState(state: EProvisioningState) {
        synchronized(lock) { loginState = state }
        notifyStateChanged()
    }

    private fun notifyStateChanged() = observers.notifyObservers { it.onProvisioningStateChanged() }

    private companion object {
        const val TAG = "Provisioning"
    }
}
