package com.lanvino.voip

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start (not part of the test suite): `mvn -B -q test -Dtest=StartApp` runs the Application and the
 * launcher activity under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screens = activity.newScreenManager
        println("Started ${activity.application.javaClass.simpleName} and ${activity.javaClass.simpleName}")
        screens.coordinator!!.getVisibleScreens().forEach { println("Screen shown: ${it.name()}") }
        println("Permission asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
        val bottom = activity.findViewById<BottomNavigationView>(R.id.main_coordinator_navigation)
        println("Navigation: ${(0 until bottom.menu.size()).joinToString { bottom.menu.getItem(it).title.toString() }}")
        screens.coordinator!!.openDrawer()
        val navigation = activity.findViewById<NavigationView>(R.id.main_drawer_navigation_view)
        val drawer = navigation.parent.parent as DrawerLayout
        // the frames that slide the drawer in (the sandbox draws none)
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); drawer.computeScroll() }
        println("Drawer open: ${drawer.isDrawerOpen(Gravity.START)}; account header shown: ${navigation.getHeaderView(0).isShown}")
        (0 until navigation.menu.size()).map(navigation.menu::getItem).filter { it.isVisible }.forEach { println("Drawer entry: ${it.title}") }
    }
}
