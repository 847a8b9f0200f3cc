/*
 * Runs MainActivity under Robolectric and checks which screen ends up on top of the coordinator's
 * visible screens after navigation clicks, list row clicks, back presses and delivered intents.
 * The first test switches the four bottom navigation items. It then sends a first message between
 * two XMPP accounts and follows it from the navigation badge and the unread conversation row into
 * the receiving side's conversation. The second test produces a missed call on an SMS account. It
 * launches the activity from the notification's content intent and feeds its two action intents
 * and a shortcut intent through newIntent. The activity is built inside each test and torn down in
 * tearDown together with the test phone.
 */
package com.lanvino.voip.ui.main.coordinator

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipInstantMessageApi
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactTabManager
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen
import com.lanvino.voip.ui.main.im.ConvScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The rows the list shows (the sandbox lays out no views: it is laid out here). */
fun rows(list: RecyclerView): List<View> {
    // Both specs are EXACTLY, so the list gets 1000 by 4000 pixels and creates views only for the
    // rows that fit in that height; rows below it are not returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1000, 4000)
    return (0 until list.childCount).map(list::getChildAt)
}

/**
 * The text of the child TextView with the given id; an id missing from the row makes the .text
 * access throw.
 */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The main screen's navigation between its top screens, and the intents the notifications and shortcuts send it. */
@RunWith(RobolectricTestRunner::class)
class MainCoordinatorScreenTest {
    private val t = CallTestPhone()
    // Stays null until a test builds the activity; screens and shown use !!, so they may only be
    // read after that.
    private var controller: ActivityController<MainActivity>? = null
    private val screens get() = controller!!.get().newScreenManager
    // The last visible screen is the one on top, for example CONVERSATION right after a
    // conversation row is clicked.
    private val shown get() = screens.coordinator!!.getVisibleScreens().last()

    @After
    fun tearDown() {
        // The safe calls let tearDown run even when a test failed before the activity was built.
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    @Test
    fun theNavigationSwitchesTheTopScreensAndAMessageFromANewPeerIsListedUnreadAndOpens() {
        t.imOn()
        val ann = t.xmppAccount("ann24")
        val bo = t.xmppAccount("bo24")
        // setup() drives the activity through create, start and resume, so the navigation views
        // exist when they are clicked below.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        fun go(item: Int) = activity.findViewById<View>(item).performClick()
        go(R.id.main_navigation_contacts)
        assertEquals(EMainScreenList.CONTACT_ROOT, shown)
        go(R.id.main_navigation_history)
        assertEquals(EMainScreenList.CALL_LOG_TAB_SCREEN, shown)
        go(R.id.main_navigation_dialer)
        assertEquals(EMainScreenList.DIALER, shown)
        go(R.id.main_navigation_messages)
        assertEquals(EMainScreenList.CONVERSATION_LIST, shown)

        // Bo writes to Ann for the first time: Ann's new conversation is listed unread, and counted on the navigation
        BriaGraph.chatApi.sendMessage(t.conversation(bo, "ann24@example.com"), "hi Ann")
        t.flush()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.main_coordinator_navigation)
        // getBadge returns null while the item has no badge; the count must reach exactly 1 for
        // the one new conversation.
        t.eventually({ navigation.getBadge(R.id.main_navigation_messages)?.number }, { it == 1 })
        val list = screens.getScreen(EMainScreenList.CONVERSATION_LIST)!!.layout.findViewById<RecyclerView>(R.id.list_screen_list)
        // A row is picked by its unread count of "1" rather than by position; the !! fails the
        // test if no such row appears.
        val row = t.eventually({ rows(list).firstOrNull { it.text(R.id.conv_list_item_unread_messages) == "1" } })!!
        assertEquals("hi Ann", row.text(R.id.list_item_description))

        row.performClick()
        assertEquals(EMainScreenList.CONVERSATION, shown)
        val atAnn = t.conversation(ann, "bo24@example.com")
        // The opened conversation must be the receiving account's conversation with the sender,
        // not the sender's own conversation.
        t.eventually({ (screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen).presenter.imConversationData?.id }, { it == atAnn.id })
        activity.onBackPressed()
        assertEquals(EMainScreenList.CONVERSATION_LIST, shown)
    }

    @Test
    fun theMissedCallNotificationOpensTheHistoryAndTheSmsConversationListedInMessagesAndCallsBackAndTheMessageShortcutOpensTheBuddies() {
        BriaGraph.settings.set(ESetting.Sms, true)
        // SMS is on and IM presence is off, so the later instant message from the remote party is
        // expected to be listed as an SMS conversation.
        val alice = t.account("alice", EAccountSetting.IsSMS to true, EAccountSetting.IsIMPresence to false)
        // Marks earlier history entries read before the call is placed.
        BriaGraph.callLogRepo.markAllRead().blockingAwait()
        val dan = t.remoteParty("dan", answers = true)
        // The caller starts the call and ends it after one flush, without the account answering,
        // which leaves a missed call behind.
        SipConversationApi.get(dan).createConversation(alice.userAtDomain).apply { start(); t.flush(); end() }
        t.flush()
        val missed = t.eventually({ t.notifications.getNotification(ENotificationType.MissedCall.ordinal) })
        // The destructuring takes the first action as call back and the second as SMS, and needs
        // at least two actions; each intent is read from the shadow of its PendingIntent.
        val (callBack, sms) = missed.actions.map { shadowOf(it.actionIntent).savedIntent }

        // Launches the activity with the intent the notification itself carries, as a tap on it
        // would.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(missed.contentIntent).savedIntent).setup()
        assertEquals(EMainScreenList.CALL_LOG_TAB_SCREEN, shown)

        // newIntent delivers the intent to the already running activity.
        controller!!.newIntent(sms)
        assertEquals(EMainScreenList.CONVERSATION, shown)
        val smsConversation = t.eventually({ (screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen).presenter.imConversationData })!!
        // The conversation must be of SMS type and belong to the SMS account; its remote key must
        // resolve to the caller's user part before the '@'.
        assertEquals(listOf(ChatType.SMS.typeId, alice.userAtDomain), listOf(smsConversation.type, smsConversation.accountId))
        assertEquals(dan.address.substringBefore('@'), BuddyKeyUtils.getImAdressFromNewBuddyKey(smsConversation.remoteKey))

        // an SMS from the number (the account sends no IMs) is listed unread in Messages and opens its conversation
        controller!!.get().onBackPressed()
        SipInstantMessageApi.get(dan).sendMessage(alice.userAtDomain, "Are you free at 3?")
        val list = screens.getScreen(EMainScreenList.CONVERSATION_LIST)!!.layout.findViewById<RecyclerView>(R.id.list_screen_list)
        val row = t.eventually({ rows(list).firstOrNull { it.text(R.id.list_item_description) == "Are you free at 3?" } })!!
        // The row's title is the sender's number and its unread count is 1.
        assertEquals(listOf(dan.address.substringBefore('@'), "1"), listOf(row.text(R.id.list_item_title), row.text(R.id.conv_list_item_unread_messages)))
        row.performClick()
        t.eventually({ (screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen).presenter.imConversationData?.id }, { it == smsConversation.id })

        // The call back action must leave an active call to the caller and remove the missed call
        // notification.
        controller!!.newIntent(callBack)
        t.flush()
        assertEquals(ECallState.ACTIVE, t.callsApi.activeCall!!.state)
        assertEquals(dan.address, t.callsApi.activeCall!!.remoteUser)
        t.eventually({ t.notifications.getNotification(ENotificationType.MissedCall.ordinal) }, { it == null })

        // The message shortcut action opens the contacts root on its buddies tab.
        controller!!.newIntent(Intent("FAST_SHORTCUT_ACTION_MESSAGE"))
        assertEquals(EMainScreenList.CONTACT_ROOT, shown)
        assertEquals(ContactTabManager.Tab.BUDDIES, (screens.getScreen(EMainScreenList.CONTACT_ROOT) as ContactRootScreen).presenter.activeTabItem.type)
    }
}
