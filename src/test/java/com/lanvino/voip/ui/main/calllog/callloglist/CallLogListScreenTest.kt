/*
 * Tests how the call history merges calls and PTT sessions. groupConsecutive is checked directly
 * on lists ordered newest first. The list screen is then driven through the main activity on the
 * graph's real repositories, which the test empties and refills. The steps share one screen and
 * run in a set order: grouping and icons, opening a group, reading missed entries, and a refused
 * call back. Then come deleting one group and then all, and opening a party from its contact
 * button: a number in no contact, a channel, and a number in the address book.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.ContextMenuBuilder
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.TestContactsProvider
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallLogListScreenTest {
    /**
     * Every entry made below is stamped with the settings' owner, read once when the test instance
     * is created.
     */
    private val owner = BriaGraph.settings.owner

    /**
     * A call is unread only when it is missed, and it defaults to the first test account.
     */
    private fun call(number: String, type: CallType, date: Long, account: String = "alice@example.com") =
        CallLogEntity(provisioningUser = owner, number = number, accountDomain = account, callType = type, date = date, unread = type == CallType.MISSED)

    private fun session(channel: String, date: Long) =
        PttCallLogEntity(owner, PttSessionType.ONE_TO_MANY, PttCallType.MISSED, channel, "", date)

    @Test
    fun consecutiveEntriesOfOnePartyOnOneAccountGroup() {
        // Merged by date, newest first: 90 and 80 (party 100, same account) form one group, and
        // the session at 70 stands alone. 60 is party 100 on another account, so it starts a new
        // group, and 50 is party 200. The sessions at 40 and 30 share a channel and group, while
        // 20 and the session at 10 are single. That gives the seven groups asserted below.
        val calls = listOf(call("100", CallType.MISSED, 90), call("100", CallType.INCOMING, 80), call("100", CallType.OUTGOING, 60, "bob@example.com"),
            call("200", CallType.OUTGOING, 50), call("100", CallType.MISSED, 20))
        val sessions = listOf(session("team", 70), session("team", 40), session("team", 30), session("other", 10))
        // A session is no call entity, so its group's number maps to null.
        val sizes = groupConsecutive(calls, sessions).map { group -> group.size to (group.first() as? CallLogEntity)?.number }
        assertEquals(listOf(2 to "100", 1 to null, 1 to "100", 1 to "200", 2 to null, 1 to "100", 1 to null), sizes)
    }

    @Test
    fun theListShowsGroupsCallsBackMarksReadAndDeletes() {
        val repo = BriaGraph.callLogRepo
        // The graph outlives earlier tests, whose calls are in its log.
        repo.deleteAll().blockingGet()
        BriaGraph.pttCallLogRepo.deleteAll().blockingGet()
        // With calls at 3000, 2000 and 1000 and the session at 4000, the rows should be the
        // session's channel, then the two calls of party 100 as one group, then party 200.
        listOf(call("100", CallType.MISSED, 3000), call("100", CallType.INCOMING, 2000), call("200", CallType.OUTGOING, 1000))
            .forEach { repo.put(it).blockingGet() }
        BriaGraph.pttCallLogRepo.add(session("team", 4000)).blockingGet()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screens = activity.newScreenManager
        activity.findViewById<View>(R.id.main_navigation_history).performClick()
        // This reference is used only for its toolbar; the rows are read through rows().
        val screen = screens.getScreen(EMainScreenList.CALL_LOG_TAB_SCREEN) as CallLogListScreen
        // rows() idles the looper and gives the list an exact 1080 by 1920 size so the recycler
        // view binds its children; childCount then counts the rows shown.
        fun rows(): List<View> {
            shadowOf(Looper.getMainLooper()).idle()
            // the history's screen is built anew on the way back to it
            val list = screens.getScreen(EMainScreenList.CALL_LOG_TAB_SCREEN)!!.layout.findViewById<RecyclerView>(R.id.call_log_list)
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        // Polls the condition every 20 ms for up to five seconds, then fails with "timed out". A
        // condition that calls rows() also idles the looper on each try.
        fun eventually(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        // The icons are read back as the resource ids their drawables were created from, in the
        // order shown.
        fun View.icons() = findViewById<CallTypeIconsView>(R.id.calllog_list_item_group_call_type_icons)
            .let { v -> (0 until v.childCount).map { shadowOf((v.getChildAt(it) as android.widget.ImageView).drawable).createdFromResId } }

        eventually { rows().size == 3 }
        assertEquals(listOf("team", "100", "200"), rows().map { it.text(R.id.calllog_list_item_group_display_name) })
        // The group's icons run newest first: missed, then incoming.
        assertEquals(listOf(R.drawable.ic_call_log_missed, R.drawable.ic_call_log_incoming), rows()[1].icons())
        // Collapsed, the group's second line is its number; opened, the account the calls were on.
        assertEquals("100", rows()[1].text(R.id.calllog_list_item_content_call_account))
        // Clicking the card opens the group.
        rows()[1].findViewById<View>(R.id.calllog_list_item_group_card).performClick()
        assertEquals("alice@example.com", rows()[1].text(R.id.calllog_list_item_content_call_account))

        // Showing the history reads its missed calls and sessions.
        eventually { repo.getCountOfUnreadMissedCalls().blockingFirst() == 0 && BriaGraph.pttCallLogRepo.countOfUnseenMissedLogs().blockingFirst() == 0 }

        // No account is registered (the licence check stays in force), so the calls API refuses the call back.
        rows()[1].findViewById<View>(R.id.calllog_list_item_group_call_button).performClick()
        // rows() comes first in the condition so each try idles the looper and lets the toast be
        // shown.
        eventually { rows().isNotEmpty() && ShadowToast.getTextOfLatestToast() == activity.getString(R.string.tCallNoAccount) }

        // The row's context menu is built as a long press would build it, and its item with id 0
        // is run. The assertion below shows that this removes the group.
        ContextMenuBuilder(activity).also { rows()[1].findViewById<View>(R.id.calllog_list_item_group_card).createContextMenu(it) }
            .performIdentifierAction(0, 0)
        eventually { rows().map { it.text(R.id.calllog_list_item_group_display_name) } == listOf("team", "200") }

        // The toolbar's delete-all item empties the whole history.
        screen.toolbar.menu.performIdentifierAction(R.id.call_log_list_delete_all, 0)
        eventually { rows().isEmpty() }
        // a party that is no contact: its contact button shows the actions on its number, and back returns
        repo.put(call("300", CallType.OUTGOING, 5000)).blockingGet()
        eventually { rows().size == 1 }
        rows()[0].findViewById<View>(R.id.calllog_list_item_group_contact_photo_circle).performClick()
        // the contact screen's title and first action
        fun display() = screens.getScreen(EMainScreenList.CONTACT_DISPLAY)!!.let { display -> listOf(display.toolbar.title.toString(),
            display.layout.findViewById<RecyclerView>(R.id.list_screen_list).let { it.measure(0, 0); it.layout(0, 0, 1080, 1920); it.getChildAt(0) }
                .findViewById<TextView>(R.id.phone_number_actions_item_text).text.toString()) }
        // No contact has this number, so the title is the number itself.
        assertEquals(listOf("300", activity.getString(R.string.tCallPhoneNumber, "300")), display())
        activity.onBackPressed()
        // Back pops the contact screen and leaves the history on top.
        assertEquals(EMainScreenList.CALL_LOG_TAB_SCREEN, screens.coordinator!!.getVisibleScreens().last())

        // a number in the address book opens its contact; a channel's icon opens nothing
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).contacts += Triple("8", "Dan Roe", listOf("5105"))
        repo.put(call("5105", CallType.INCOMING, 6000)).blockingGet()
        BriaGraph.pttCallLogRepo.add(session("ops", 7000)).blockingGet()
        // Newest first, the rows are the channel's session at 7000, the call at 6000 and the call
        // at 5000.
        eventually { rows().size == 3 }
        rows()[0].findViewById<View>(R.id.calllog_list_item_group_contact_photo_circle).performClick()
        // Row 0 is the channel's session: clicking its icon leaves the history on top.
        assertEquals(EMainScreenList.CALL_LOG_TAB_SCREEN, screens.coordinator!!.getVisibleScreens().last())
        rows()[1].findViewById<View>(R.id.calllog_list_item_group_contact_photo_circle).performClick()
        // This number matches the address book's contact, so the contact's name becomes the title.
        assertEquals(listOf("Dan Roe", activity.getString(R.string.tCallPhoneNumber, "5105")), display())
    }
}
