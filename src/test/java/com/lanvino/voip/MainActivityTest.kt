package com.lanvino.voip

import android.os.Looper
import android.view.Gravity
import android.os.Process
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTheCoordinatorAndItsDrawerWhoseExitEndsTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val coordinator = activity.newScreenManager.coordinator!!
        // the dialer is the first screen once it has a class
        val first = EMainScreenList.DIALER.takeIf { it.screenClass != null }
        assertEquals(listOfNotNull(EMainScreenList.MAIN_COORDINATOR, first), coordinator.getVisibleScreens().toList())

        coordinator.openDrawer()
        val navigation = activity.findViewById<NavigationView>(R.id.main_drawer_navigation_view)
        val drawer = navigation.parent.parent as DrawerLayout
        // the frames that slide the drawer in (the sandbox draws none)
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); drawer.computeScroll() }
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        assertTrue(navigation.menu.findItem(R.id.default_menu_exit).isVisible)

        navigation.menu.performIdentifierAction(R.id.default_menu_exit, 0)
        assertTrue(activity.isFinishing)
        assertTrue((activity.application as VoipApplication).isApplicationShuttingDown())
        repeat(50) { if (!ShadowProcess.wasKilled(Process.myPid())) Thread.sleep(100) }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun doubleBackExits() {
        // a device's clock, far from the sandbox's start at 100 ms
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.tPressAgainToExit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
