package com.lanvino.voip.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.authentication.BiometricAuthentication.AuthenticationResult
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.databinding.LoginScreenBinding

/**
 * The wizard activity's screen: the log-in to the provisioning server (ProvisioningServerUrl). The form takes the
 * username, the password and "remember login", and shows why a log-in failed; once logged in, the main activity opens.
 * With a remembered login and biometrics set up, the biometric prompt comes first and logs in with it.
 */
class LoginScreen : AbstractScreen<AbstractPresenter, LoginScreenBinding>() {
    private val settings = BriaGraph.settings
    private val provisioning = BriaGraph.provisioning
    private val biometrics = BriaGraph.biometricAuthentication

    /** Held here: the provisioning holds it weakly. Its calls come from a worker thread. */
    private val observer = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() = activity.runOnUiThread {
            if (provisioning.loginState == EProvisioningState.LoggedIn && !activity.isFinishing) {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) = activity.runOnUiThread { binding.loginContent.loginError.text = error.message }
    }

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle() = ""

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = LoginScreenBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        provisioning.attachObserver(observer)
        with(binding.loginContent) {
            loginRemember.isChecked = settings.getBool(ESetting.ProvisioningRememberLogin)
            if (loginRemember.isChecked) {
                loginUsername.setText(settings.getStr(ESetting.ProvisioningUsername))
                loginPassword.setText(settings.getStr(ESetting.ProvisioningPassword))
            }
            loginButton.setOnClickListener {
                val username = loginUsername.text.toString()
                val password = loginPassword.text.toString()
                settings.set(ESetting.ProvisioningRememberLogin, loginRemember.isChecked)
                if (username.isEmpty() || password.isEmpty()) loginError.setText(R.string.tLoginCredentialsMissing)
                else logIn(username, password)
            }
        }
        // a failed or declined prompt ("use password") leaves the form
        if (biometrics.canShowBiometricAuthenticationDialog()) biometrics.showBiometricAuthenticationDialog(activity) {
            if (it == AuthenticationResult.Success)
                logIn(settings.getStr(ESetting.ProvisioningUsername).orEmpty(), settings.getStr(ESetting.ProvisioningPassword).orEmpty())
        }
    }

    override fun onDestroy(activityFinishing: Boolean) {
        provisioning.detachObserver(observer)
        super.onDestroy(activityFinishing)
    }

    /** Keeps the login for the app's other logins (as the launcher's log-in does) and logs in. */
    private fun logIn(username: String, password: String) {
        binding.loginContent.loginError.text = ""
        settings.set(ESetting.ProvisioningUsername, username)
        settings.set(ESetting.ProvisioningPassword, password)
        provisioning.logIn(username, password, settings.getStr(ESetting.ProvisioningServerUrl))
    }
}
