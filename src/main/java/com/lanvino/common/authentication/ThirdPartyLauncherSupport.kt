/*
 * Handles login and logout intents sent by an external launcher, but only while the third-party
 * launcher feature setting is on. A login reads username and password extras and waits while a
 * call or conference is active. It logs out a different user first, then stores the credentials,
 * starts the VoIP service and begins provisioning login. A logout waits the same way, then logs
 * out and clears the stored credentials. Waiting is done by rescheduling the same handler every
 * second with no limit on attempts.
 */
package com.lanvino.common.authentication

import android.content.Intent
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import org.threeten.bp.Duration

/**
 * Call API and collaboration controller are passed as functions so they are resolved fresh on each
 * check; a null call API counts as no active call.
 */
class ThirdPartyLauncherSupport(
        private val settings: ISettings<ESetting>,
        private val callsApi: () -> CallsApiImpl?,
        private val collaborationController: () -> CollaborationController,
        private val startBriaVoipService: () -> Unit,
        private val provisioning: Provisioning) {

    companion object {
        private const val USERNAME = "USERNAME"
        private const val PASSWORD = "PASSWORD"
    }

    /**
     * Actions other than the two custom login and logout actions are logged as bugs and ignored;
     * with the feature off, every intent is dropped.
     */
    fun handleIntent(intent: Intent) {
        if(settings.getBool(ESetting.FeatureThirdPartyLauncherSupport)) {
            Log.d("ThirdPartyLauncherSupport", "Intent action: ${intent.action}.")

            when(intent.action) {
                "custom.intent.action.LOGIN" -> {
                    handleLogin(intent)
                }

                "custom.intent.action.LOGOUT" -> {
                    handleLogout()
                }

                else -> {
                    Log.bug("ThirdPartyLauncherSupport", "Unknown action: ${intent.action}")
                }
            }

        } else {
            Log.e("ThirdPartyLauncherSupport", "No feature.")
        }
    }

    private fun handleLogin(intent: Intent) {
        Log.d("ThirdPartyLauncherSupport", "Parsing intent.")

        val username = intent.getStringExtra(USERNAME)
        val password = intent.getStringExtra(PASSWORD)

        // Empty strings are rejected just like missing extras.
        if(username.isNullOrEmpty() || password.isNullOrEmpty()) { // fail fast
            Log.e("ThirdPartyLauncherSupport", "No credentials.")
            return
        }

        // The same intent is retried after one second, repeating until neither a call nor a live
        // conference remains.
        if(callsApi()?.mostImportantCall != null || collaborationController().isConferenceLive) {
            Log.inDebug("ThirdPartyLauncherSupport", "In conversation, postponing login.")
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) {
                handleLogin(intent)
            }
            return
        }

        // The same username means nothing to do. A different one triggers logOut, and the checks
        // below reread loginState, so login proceeds in this call only if the state is already
        // LoggedOut by then.
        if(provisioning.loginState == EProvisioningState.LoggedIn) {
            if(settings.getStr(ESetting.ProvisioningUsername) == username) {
                Log.w("ThirdPartyLauncherSupport", "User already logged in, nothing to do.")
                return
            } else {
                Log.d("ThirdPartyLauncherSupport", "Changing user, logging out.")
                provisioning.logOut()
            }
        }

        if(provisioning.loginState == EProvisioningState.InProgress) {
            Log.w("ThirdPartyLauncherSupport", "In progress. Behavior undefined.")
            return
        }

        if(provisioning.loginState == EProvisioningState.LoggedOut) {
            Log.d("ThirdPartyLauncherSupport", "Logging in.")

            // Credentials are saved before the service starts and login begins, so later reads of
            // these settings see the new user.
            settings.set(ESetting.ProvisioningUsername, username)
            settings.set(ESetting.ProvisioningPassword, password)

            startBriaVoipService()

            provisioning.logIn(username, password, settings.getStr(ESetting.ProvisioningServerUrl))

        } else {
            Log.bug("ThirdPartyLauncherSupport", "Unexpected login state: ${provisioning.loginState}.")
        }
    }

    private fun handleLogout() {
        if(provisioning.loginState == EProvisioningState.LoggedIn) {

            if(callsApi()?.mostImportantCall != null || collaborationController().isConferenceLive) {
                Log.inDebug("ThirdPartyLauncherSupport", "In conversation, postponing logout.")
                ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(1)) {
                    handleLogout()
                }

            } else {
                Log.d("ThirdPartyLauncherSupport", "Logging out.")
                provisioning.logOut()
                // Credentials are cleared only when the user was logged in and only after logOut
                // has been called.
                settings.set(ESetting.ProvisioningUsername, "")
                settings.set(ESetting.ProvisioningPassword, "")
            }

        } else {
            Log.i("ThirdPartyLauncherSupport", "Login state: ${provisioning.loginState}.")
        }
    }

}
