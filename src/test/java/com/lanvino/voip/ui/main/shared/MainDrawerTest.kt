/*
 * Tests MainDrawer on its own, inflated from main_coordinator_screen in a bare TestActivity. It
 * checks that a tap on the settings item reaches the IDrawerNavigationEvents listener, and that
 * the settings badge follows forwarding and then an unread announcement. The drawer is started
 * with a screen scope before any setting changes, so the badge updates arrive through that scope.
 * At the end the test cancels the scope and puts the announcement flag and the feature setting
 * back, because BriaGraph state outlives the test.
 */
package com.lanvino.voip.ui.main.shared

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.ScopeBuilder
import com.lanvino.common.uiframework.screens.TestActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents.DrawerMenuItem
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainDrawerTest {

    @Test
    fun theSettingsItemOpensSettingsAndItsBadgeShowsForwardingThenAnUnreadAnnouncement() {
        val settings = BriaGraph.settings
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val layout = LayoutInflater.from(activity).inflate(R.layout.main_coordinator_screen, null) as DrawerLayout
        // Records each item the drawer reports as clicked.
        val clicks = mutableListOf<DrawerMenuItem>()
        val drawer = MainDrawer()
        drawer.onCreate(layout, object : IDrawerNavigationEvents {
            override fun onMenuItemClick(item: DrawerMenuItem, tab: CustomWebTab?) { clicks += item }
            override fun goToPresenceChangeScreen() {}
        }, false)
        val scope = ScopeBuilder.getScreenScope("drawer")
        drawer.onStart(scope)
        settings.set(ESetting.ForwardToNumber, "5551234")
        settings.set(ESetting.ForwardCalls, true)

        val menu = layout.findViewById<NavigationView>(R.id.main_drawer_navigation_view).menu
        val badge = menu.findItem(R.id.default_menu_settings).actionView!!.findViewById<TextView>(R.id.drawer_setting_item_badge_text)
        fun assertBadge(text: String) {
            // Polls up to 50 times. Each miss advances the main looper by 50 ms of virtual time
            // and sleeps 20 ms of real time, so work done on another thread also gets a chance to
            // post.
            repeat(50) { if (badge.text.toString() != text) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) } }
            assertEquals(listOf(View.VISIBLE, text), listOf(badge.visibility, badge.text.toString()))
        }
        // With forwarding on, the badge shows the short forward-calls text.
        assertBadge(activity.getString(R.string.tForwardCallsShort))

        menu.performIdentifierAction(R.id.default_menu_settings, 0)
        assertEquals(listOf(DrawerMenuItem.SETTINGS), clicks)

        // With forwarding off, an unread announcement shows.
        settings.set(ESetting.FeatureSimplifiedServiceMessages, true)
        BriaGraph.ssmController.isAnnouncementRead = false
        // Forwarding is turned off last, so the badge is worked out again with the announcement
        // already unread.
        settings.set(ESetting.ForwardCalls, false)
        assertBadge("!")
        // The scope is cancelled before the shared settings are reset, so those resets reach no
        // badge.
        scope.cancel()
        BriaGraph.ssmController.isAnnouncementRead = true
        settings.set(ESetting.FeatureSimplifiedServiceMessages, false)
    }
}
