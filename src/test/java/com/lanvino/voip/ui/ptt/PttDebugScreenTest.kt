/*
 * Walks MainActivity from the drawer's settings item into the settings list, on to the
 * push-to-talk debug screen, and back. There the query must list the remote party's endpoint.
 * Push-to-talk and developer mode are switched on, Bob's service is started and the app's service
 * is awaited, all before the activity is built. As a result the settings list holds the debug
 * entry and the query has an endpoint to report.
 */
package com.lanvino.voip.ui.ptt

import android.widget.ListView
import android.widget.TextView
import com.counterpath.sdk.CpPushToTalkApi
import com.google.android.material.navigation.NavigationView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PttDebugScreenTest {
    private val t = CallTestPhone()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    @Test
    fun theSettingsDeveloperListOpensThePttDebugWhoseQueryShowsTheEndpoints() {
        BriaGraph.settings.set(ESetting.FeaturePushToTalk, true)
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)
        BriaGraph.clientConfig.allowDevMode()
        t.account("alice")
        val bob = t.remoteParty("bob", answers = false)
        // Started so that the endpoint query has another started service to list.
        CpPushToTalkApi.get(bob).startService()
        // Waits until the app's push-to-talk service reports ready.
        t.eventually({ BriaGraph.pttService.serviceReady }, { it })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        val screens = activity.newScreenManager

        activity.findViewById<NavigationView>(R.id.main_drawer_navigation_view).menu.performIdentifierAction(R.id.default_menu_settings, 0)
        val list = screens.getScreen(EMainScreenList.SETTINGS)!!.layout.findViewById<ListView>(R.id.settings_list)
        // The debug entry is found by its title, so the test does not depend on where it sits in
        // the list.
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        list.performItemClick(null, titles.indexOf(activity.getString(R.string.tPttDebug)), 0)
        val debug = screens.getScreen(EMainScreenList.PTT_DEBUG)!!.layout

        debug.findViewById<TextView>(R.id.ptt_debug_query).performClick()
        // The query answers asynchronously, so the text is polled until it ends with Bob's
        // address.
        t.eventually({ debug.findViewById<TextView>(R.id.ptt_debug_text).text.toString() }, { it.endsWith("Endpoints: ${bob.address}") })
        // back leaves the debug screen, then the settings, for the dialer the content showed
        repeat(2) { activity.onBackPressed() }
        // After the two backs, the dialer is again on top of the visible screens.
        assertEquals(EMainScreenList.DIALER, screens.coordinator!!.getVisibleScreens().last())
    }
}
