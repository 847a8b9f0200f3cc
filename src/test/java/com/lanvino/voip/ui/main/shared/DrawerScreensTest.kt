/*
 * Drives MainActivity under Robolectric along two paths from the navigation drawer into the main
 * content: the header's presence controls open the presence-change screen, and a configured web
 * link opens a web-view screen. Each test first sets up its state through the CallTestPhone and
 * the settings, and only then calls start() to build the activity, so the activity sees that state
 * from its first layout. The getters look up the screen manager, the top visible screen and the
 * drawer again on each access. tearDown winds the activity down before it destroys the phone.
 */
package com.lanvino.voip.ui.main.shared

import android.view.View
import android.webkit.WebView
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppAccountApi
import com.counterpath.sdk.XmppAccountSettings
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent
import com.google.android.material.navigation.NavigationView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.PresenceChangeScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The screens the drawer opens in the main screen's content: the own presence and the web links. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own phone, which tearDown
     * destroys.
     */
    private val t = CallTestPhone()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * These are getters, not stored values: they throw a NullPointerException until start() has
     * set controller.
     */
    private val screens get() = controller!!.get().newScreenManager
    /**
     * The last element of the visible screens is the one on top, which is what the assertions
     * compare.
     */
    private val shown get() = screens.coordinator!!.getVisibleScreens().last()
    private val navigation get() = controller!!.get().findViewById<NavigationView>(R.id.main_drawer_navigation_view)

    @After
    fun tearDown() {
        // The safe calls let a test that failed before start() still reach the phone's destroy().
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    private fun start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The rows the list shows (the sandbox lays out no views: it is laid out here). */
    private fun rows(list: RecyclerView): List<CheckedTextView> {
        // An exact, tall size gives the list room to bind its rows as child views; a row that did
        // not fit would not be in the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        // Each child is cast to CheckedTextView, so a row of any other view type throws
        // ClassCastException here.
        return (0 until list.childCount).map { list.getChildAt(it) as CheckedTextView }
    }

    @Test
    fun theHeadersPresenceOpensItsScreenWhoseChoiceTheHeaderShowsAndABuddyHears() {
        t.imOn()
        t.xmppAccount("ann26")
        // Bo, outside the app, has Ann in the roster
        val bo = XmppAccountApi.get(t.phone).createAccount(XmppAccountSettings("bo26", "example.com", "pw"))
        // Every presence event Bo's roster hears, in order; the assertion reads the last one.
        val heard = mutableListOf<XmppRosterPresenceEvent>()
        XmppRosterApi.get(bo).addHandler(object : XmppRosterHandler {
            override fun onPresence(api: XmppRosterApi, event: XmppRosterPresenceEvent) { heard += event }
        })
        bo.enable()
        XmppRosterApi.get(bo).addRosterItem("ann26@example.com", "Ann", emptyList())
        t.flush()
        start()
        val header = navigation.getHeaderView(0)

        header.findViewById<View>(R.id.presence_icon).performClick()
        assertEquals(EMainScreenList.PRESENCE_CHANGE, shown)
        var screen = screens.getScreen(EMainScreenList.PRESENCE_CHANGE) as PresenceChangeScreen
        // Before any choice, Available is the single checked row.
        assertEquals("Available", rows(screen.binding.imPersonalStatusRecyclerView).single { it.isChecked }.text.toString())
        // The note is typed before a status is clicked, because the click closes the screen and
        // the dialer shows again.
        screen.binding.imPersonalStatusCustomMessageEdit.setText("lunch")
        rows(screen.binding.imPersonalStatusRecyclerView).single { it.text.toString() == "Away" }.performClick()
        // Lets the posted presence reach Bo's handler before heard is read.
        t.flush()
        assertEquals(EMainScreenList.DIALER, shown)
        // The header shows the note as text and the status as the icon's content description.
        assertEquals(listOf("lunch", "Away"),
            listOf(header.findViewById<TextView>(R.id.header_navigation_drawer_own_presence_note).text.toString(),
                header.findViewById<View>(R.id.presence_icon).contentDescription.toString()))
        assertEquals(XmppRosterPresenceEvent("ann26@example.com", XmppAccount.PRESENCE_AWAY, "lunch"), heard.last())

        // opened again, it shows what is set
        header.findViewById<View>(R.id.header_navigation_drawer_own_presence_note).performClick()
        // Looked up again after reopening, rather than reusing the earlier reference.
        screen = screens.getScreen(EMainScreenList.PRESENCE_CHANGE) as PresenceChangeScreen
        assertEquals("lunch", screen.binding.imPersonalStatusCustomMessageEdit.text.toString())
        assertEquals("Away", rows(screen.binding.imPersonalStatusRecyclerView).single { it.isChecked }.text.toString())
    }

    @Test
    fun theDrawersWebLinkOpensItsPageInAWebView() {
        // The name and the URL are both set before start(), so the drawer is built with the web
        // item.
        BriaGraph.settings.set(ESetting.WebName, "Portal")
        BriaGraph.settings.set(ESetting.WebUrl, "https://portal.example/home")
        start()

        // performIdentifierAction with flags 0 acts as a tap on that menu item.
        navigation.menu.performIdentifierAction(R.id.default_webview_extra_item, 0)
        assertEquals(EMainScreenList.WEBVIEW, shown)
        val screen = screens.getScreen(EMainScreenList.WEBVIEW)!!
        assertEquals("https://portal.example/home", screen.layout.findViewById<WebView>(R.id.webview_screen_web_view).url)
        assertEquals("Portal", screen.toolbar.title.toString())
        // Back from the web view returns to the dialer.
        controller!!.get().onBackPressed()
        assertEquals(EMainScreenList.DIALER, shown)
    }
}
