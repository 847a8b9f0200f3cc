/*
 * Checks the wizard's login form against a local provisioning server, and the logout from the main
 * screen's drawer. With provisioning and its login options on, the main activity starts the
 * wizard. The form then gets an empty, a wrong and a right password in turn, and only the last one
 * logs in and finishes the wizard. The main activity built from the wizard's next intent shows its
 * main coordinator. Its drawer's logout item logs out, after which a fresh main activity starts
 * the wizard again.
 */
package com.lanvino.voip.ui.login

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.lanvino.common.controller.im.eventually
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.WizardActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import provisioning.ProvisioningServer

/** With provisioning on, the app opens on the login screen, which logs in on the provisioning server. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * JUnit makes a new instance per test, so each test gets a new server with one user; tearDown
     * stops it afterwards.
     */
    private val server = ProvisioningServer.start().apply { addUser("ann28", "secret") }

    @After
    fun tearDown() = server.stop()

    @Test
    fun theFormLogsInWithTheRightPasswordOnlyAndTheDrawerLogsOut() {
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        BriaGraph.settings.set(ESetting.FeatureProvisioningLoginOptions, true)
        BriaGraph.settings.set(ESetting.ProvisioningServerUrl, server.url)
        val toLogIn = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivity
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, toLogIn).setup().get()
        val error = wizard.findViewById<TextView>(R.id.login_error)
        // logIn fills both fields and clicks the button; any server reply comes later, which is
        // why the checks after it wait.
        fun logIn(username: String, password: String) {
            wizard.findViewById<EditText>(R.id.login_username).setText(username)
            wizard.findViewById<EditText>(R.id.login_password).setText(password)
            wizard.findViewById<View>(R.id.login_button).performClick()
        }
        fun idleUntil(condition: () -> Boolean) = eventually { shadowOf(Looper.getMainLooper()).idle(); condition() }

        // A missing password is caught before any request: the error text is asserted with no
        // idling at all.
        logIn("ann28", "")
        assertEquals(wizard.getString(R.string.tLoginCredentialsMissing), error.text.toString())
        logIn("ann28", "wrong")
        // The server refuses a wrong password. The wait ends when the error shows the refusal
        // text, and the state stays logged out.
        idleUntil { error.text.toString() == "Forbidden" }
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        logIn("ann28", "secret")
        idleUntil { wizard.isFinishing }
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.provisioning.loginState)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(wizard).nextStartedActivity).setup().get()
        // The first visible screen of the main activity is its main coordinator.
        assertEquals(EMainScreenList.MAIN_COORDINATOR, main.newScreenManager.coordinator!!.getVisibleScreens().first())
        val menu = main.findViewById<NavigationView>(R.id.main_drawer_navigation_view).menu
        assertTrue(menu.findItem(R.id.default_menu_logout).isVisible)
        // Logging out through the drawer's menu action changes the state at once, with no idling.
        menu.performIdentifierAction(R.id.default_menu_logout, 0)
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
        // The intent started on logout builds a new main activity, which sends the user on to the
        // wizard once more.
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(WizardActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
