/*
 * Tests BwSettingsScreen in MainActivity against a local XSI test server that holds one user,
 * carol. The account, server URL and account id go into the settings first. BroadworksModule is
 * then asked for the services and made to report the feature as bought, and the screen is opened
 * through the drawer's settings. Each change made through the screen's rows and dialogs is checked
 * by reading the service back from the server with BroadWorksConnectionManager, polled by
 * eventually. Local helpers find rows by title, type into the latest alert and press the toolbar's
 * up button, idling the main looper after each.
 */
package com.lanvino.voip.ui.main.settings.bw

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import android.widget.ListView
import com.google.android.material.navigation.NavigationView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.voip.MainActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xsi.XsiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BwSettingsScreenTest {
    /**
     * Polls for up to five seconds, idling the main looper between checks so that posted callbacks
     * run. Past the deadline, check throws "timed out".
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theScreenLoadsAndSavesTheServicesOnTheServer() {
        // carol with password pw are the credentials that the account template and every server
        // read below use.
        val server = XsiServer.start().apply { addUser("carol", "pw", "Carol", "Jones", "5556000", "6000") }
        val settings = BriaGraph.settings
        // A SIP account built from the generic template, with carol's name and password in both
        // the SIP fields and the Bw fields.
        val template = AccountTemplate("bw", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "carol")
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.BwUserName, "carol")
            set(EAccountSetting.BwPassword, "pw")
        }
        settings.set(ESetting.BroadWorksXsiServer, server.url)
        settings.set(ESetting.BroadWorksAccountId, BriaGraph.accounts.createAccount(template).account!!.identifier)
        // The store answers BroadWorks unpaid, so the module loaded nothing at its start: the test asks it for the services.
        val module = BriaGraph.broadWorksModule!!
        module.fetchAvailableServices()
        // Waits until both services have been loaded into the module.
        eventually { module.dnd != null && module.broadWorksAnywhere != null }

        // BroadWorks on and bought, in this test alone: the settings list its services first
        settings.set(ESetting.BroadWorksEnabled, true)
        // Reflection replaces the module's private billingCtrl with a stub that reports only
        // BroadWorksFeature as purchased.
        BroadworksModule::class.java.getDeclaredField("billingCtrl").apply { isAccessible = true }.set(module,
            object : IBillingCtrlActions { override fun isPurchased(item: EBillingItem) = item == EBillingItem.BroadWorksFeature })
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = host.get()
        activity.findViewById<NavigationView>(R.id.main_drawer_navigation_view).menu.performIdentifierAction(R.id.default_menu_settings, 0)
        activity.newScreenManager.getScreen(EMainScreenList.SETTINGS)!!.layout.findViewById<ListView>(R.id.settings_list).run {
            // With the feature bought and enabled, its title is the first item of the settings
            // list.
            assertEquals(activity.getString(R.string.tBroadWorks), adapter.getItem(0))
            performItemClick(null, 0, 0)
        }
        val screen = activity.newScreenManager.getScreen(EMainScreenList.BROADWORKS_SETTINGS) as BwSettingsScreen
        // The rows live in the first child of the screen layout's last child.
        val list = (screen.layout.getChildAt(screen.layout.childCount - 1) as ViewGroup).getChildAt(0) as ViewGroup
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        fun click(title: Int) {
            rows().first { it.text(android.R.id.title) == activity.getString(title) }.performClick()
            // Each click is followed by 300 ms of looper time, so the posted screen change has run
            // before rows() is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        fun enter(text: String) = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let {
            (shadowOf(it).view as EditText).setText(text)
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun up() {
            // The up button is the first ImageButton among the toolbar's children.
            screen.toolbar.let { t -> (0 until t.childCount).map(t::getChildAt) }.first { it is ImageButton }.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }

        click(R.string.t_call_forward_always)
        // Forwarding-always shows exactly these three rows, in this order.
        assertEquals(listOf(R.string.tBwEnabled, R.string.tBwForwardTo, R.string.tBwRingSplash).map(activity::getString), rows().map { it.text(android.R.id.title) })
        // No number yet: forwarding cannot be turned on.
        click(R.string.tBwEnabled)
        assertEquals(activity.getString(R.string.tEnterThe, activity.getString(R.string.tEnterPhoneNumber)), ShadowToast.getTextOfLatestToast())
        click(R.string.tBwForwardTo)
        // A letter makes the number invalid, and a toast reports it.
        enter("55a")
        assertEquals(activity.getString(R.string.tInvalidPhoneNumber), ShadowToast.getTextOfLatestToast())
        click(R.string.tBwForwardTo)
        enter("5557000")
        click(R.string.tBwEnabled)
        // The server is read until its forwarding equals this whole CallForwardingAlways value.
        eventually { BroadWorksConnectionManager.loadCallForwardingAlways("carol", "pw", server.url) == CallForwardingAlways(true, "5557000", false) }
        assertEquals("5557000", rows()[1].text(android.R.id.summary))

        // Up to the list of services, which shows forwarding on; then Do Not Disturb and a BroadWorks Anywhere number.
        up()
        // The fourth service row's summary now reads active.
        assertEquals(activity.getString(R.string.t_active), rows()[3].text(android.R.id.summary))
        click(R.string.t_do_not_disturb)
        click(R.string.tBwEnabled)
        eventually { BroadWorksConnectionManager.loadDoNotDisturb("carol", "pw", server.url)?.active == true }
        up()
        click(R.string.t_broadworks_anywhere)
        click(R.string.tBwAddNumber)
        // The last row is then clicked to enter the new number.
        rows().last().performClick()
        enter("5558000")
        eventually { BroadWorksConnectionManager.loadBroadWorksAnywhere("carol", "pw", server.url)?.locations?.locationList?.map { it.phoneNumber } == listOf("5558000") }
        // A long press removes it: the presenter's refresh draws the list again without it.
        rows().last().performLongClick()
        assertEquals(activity.getString(R.string.tBwAddNumber), rows().last().text(android.R.id.title))
        // Closing the screen stops its polling of the server.
        host.pause().stop().destroy()
        // Stopped last, after the activity has been destroyed.
        server.stop()
    }
}
