/*
 * Drives MainActivity under Robolectric through a chat room's screens. Each test first sets up
 * accounts, rooms and messages through the SDK's XMPP APIs or the BriaGraph chat-room API and
 * flushes the phone. It then builds the activity and opens a conversation from the Messages list.
 * From there it follows menu items, setting rows and member rows, checking the coordinator's top
 * screen and the views in each screen's binding. Views that fill in only after SDK events are
 * polled through t.eventually rather than read once.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.XmppAccountApi
import com.counterpath.sdk.XmppAccountSettings
import com.counterpath.sdk.XmppChatApi
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.XmppRosterApi
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.coordinator.rows
import com.lanvino.voip.ui.main.coordinator.text
import com.lanvino.voip.ui.main.im.ConvScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A chat room's screens, reached from a room conversation's menu in MainActivity: its settings and its members; a joined room's row in Messages. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomScreensTest {
    /**
     * Built once per test instance; the init block below turns IM on before either test creates
     * its accounts.
     */
    private val t = CallTestPhone()
    /**
     * Stays null until openTheConversation builds the activity, so the two getters below throw if
     * they are used before that.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val screens get() = controller!!.get().newScreenManager
    /**
     * The last of the coordinator's visible screens is the one on top. Assertions compare it with
     * EMainScreenList entries.
     */
    private val shown get() = screens.coordinator!!.getVisibleScreens().last()

    init {
        t.imOn()
    }

    @After
    fun tearDown() {
        // The null-aware chain lets a test that failed before the activity was built still reach
        // the phone's destroy.
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    /** The list of conversations, shown from the navigation's Messages. */
    private fun messages(): RecyclerView {
        // Clicking the Messages item brings the list up again each time, including when coming
        // back from an open conversation.
        controller!!.get().findViewById<View>(R.id.main_navigation_messages).performClick()
        return screens.getScreen(EMainScreenList.CONVERSATION_LIST)!!.layout.findViewById(R.id.list_screen_list)
    }

    /** MainActivity's conversations' list, and in it the conversation of that [title] opened. */
    private fun openTheConversation(title: String): ConvScreen {
        // The activity is built only here, after the test has set up its accounts and rooms, so
        // the app starts with them already in place.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = messages()
        // singleOrNull yields null both for no match and for two matches. The poll therefore waits
        // until exactly one row carries the title.
        t.eventually({ rows(list).singleOrNull { it.text(R.id.list_item_title) == title } })!!.performClick()
        return screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
    }

    @Test
    fun aRoomJoinedFromAnInvitationShowsItsSettingsAndMembersWhoAreCalledAndIsLeft() {
        // Kim, outside the app, has the room and invites Ann; Kim's SIP address is the same as the XMPP one
        val kimSip = t.remoteParty("kim", answers = true)
        t.account("ivy")
        val ann = t.xmppAccount("ann29")
        // The XMPP user is the local part of Kim's SIP address, for example "kim" from "kim@host".
        // The member row can later show that SIP address for the same person.
        val kim = XmppAccountApi.get(t.phone).createAccount(XmppAccountSettings(kimSip.address.substringBefore('@'), "example.com", "pw"))
        kim.enable()
        // Kim is in the room before Ann, and the details screen later reports Kim as its owner.
        XmppMultiUserChatApi.get(kim).joinRoom("lobby29@conference.example.com", "Lobby", true)
        // The invitation is an XMPP URI with a join query and the room's name. Ann's conversation
        // with Kim shows it with a join button.
        XmppChatApi.get(kim).sendMessage(ann.userAtDomain, "xmpp:lobby29@conference.example.com?join;name=Lobby")
        // Delivers the queued SDK events before the activity exists.
        t.flush()

        // Ann joins from the invitation in Kim's conversation, which then shows the room
        val kimName = kimSip.address.substringBefore('@')
        val conv = openTheConversation(kimName)
        val messages = conv.layout.findViewById<RecyclerView>(R.id.conv_message_list)
        // Only the message row that carries the invitation has a join button; firstNotNullOfOrNull
        // takes the first such button.
        t.eventually({ rows(messages).firstNotNullOfOrNull { it.findViewById<View>(R.id.im_item_join_button) } })!!.performClick()
        // The joined room is kept so that its id can be compared after leaving.
        val room = t.eventually({ conv.presenter.chatRoom })!!

        // back in Messages, Kim's next message in the room is counted and listed on the room's row, which opens the room
        val list = messages()
        XmppMultiUserChatApi.get(kim).sendMessage("lobby29@conference.example.com", "Room moved to 3rd floor")
        t.flush()
        // Kept as a lambda so that each poll reads the badge as it is at that moment.
        val badge = { controller!!.get().findViewById<BottomNavigationView>(R.id.main_coordinator_navigation).getBadge(R.id.main_navigation_messages) }
        // One unread room message gives a badge number of 1.
        t.eventually({ badge()?.number }, { it == 1 })
        t.eventually({ rows(list).singleOrNull { it.text(R.id.list_item_title) == "Lobby" && it.text(R.id.conv_list_item_unread_messages) == "1" } })!!
            .performClick()
        val lobbyConv = screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
        val roomMessages = lobbyConv.layout.findViewById<RecyclerView>(R.id.conv_message_list)
        t.eventually({ rows(roomMessages).any { it.findViewById<TextView>(R.id.im_item_text)?.text?.toString() == "Room moved to 3rd floor" } }, { it })
        // Opening the room reads its message, so the badge is hidden.
        t.eventually({ badge()?.isVisible }, { it == false })
        // The room-settings item appears in the menu only once the room is loaded, so the test
        // waits for it before triggering the action.
        t.eventually({ lobbyConv.toolbar.menu.findItem(R.id.conv_menu_room_settings) })
        lobbyConv.toolbar.menu.performIdentifierAction(R.id.conv_menu_room_settings, 0)
        assertEquals(EMainScreenList.ROOM_DETAILS, shown)
        val details = (screens.getScreen(EMainScreenList.ROOM_DETAILS) as RoomDetailsScreen).binding
        t.eventually({ details.roomDetailsRoomName.text.toString() }, { it == "Lobby" })
        // Kim is the only member, and Ann gets no add-members row.
        assertEquals(listOf("Owner: $kimName", "Members (1)", View.GONE),
            listOf(details.roomDetailsRoomOwner.text.toString(), details.roomDetailsMembersText.text.toString(), details.roomDetailsAddMembersContainer.visibility))

        details.roomDetailsMembersContainer.performClick()
        assertEquals(EMainScreenList.CHAT_ROOM_MEMBERS, shown)
        val members = (screens.getScreen(EMainScreenList.CHAT_ROOM_MEMBERS) as ChatRoomMembersScreen).binding
        val kimRow = t.eventually({ rows(members.chatRoomMembersScreenRecyclerView).singleOrNull() })!!
        assertEquals(listOf(kimName, kimSip.address), listOf(kimRow.text(R.id.list_item_title), kimRow.text(R.id.list_item_description)))
        // The call action is pressed after the row's buddy container. The active call must go to
        // the SIP address that remoteParty answers on.
        kimRow.findViewById<View>(R.id.chat_room_members_item_buddy_container).performClick()
        kimRow.findViewById<View>(R.id.chat_room_members_item_action_call).performClick()
        assertEquals(kimSip.address, t.eventually({ t.callsApi.activeCall })!!.remoteUser)

        // back in the room's settings, the room is left: its conversation shows it offline, without the room's items
        controller!!.get().onBackPressed()
        assertEquals(EMainScreenList.ROOM_DETAILS, shown)
        val detailsAgain = screens.getScreen(EMainScreenList.ROOM_DETAILS) as RoomDetailsScreen
        // The details screen is shown again, so its name is awaited afresh.
        t.eventually({ detailsAgain.binding.roomDetailsRoomName.text.toString() }, { it == "Lobby" })
        detailsAgain.binding.roomDetailsLeaveRoomContainer.performClick()
        assertEquals(EMainScreenList.CONVERSATION, shown)
        val roomConv = screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
        // The room conversation still shows the same room by id, now INACTIVE.
        t.eventually({ roomConv.presenter.chatRoom }, { it?.id == room.id && it.state == ChatRoomState.INACTIVE })
        t.eventually({ roomConv.toolbar.menu.findItem(R.id.conv_menu_members) }, { it == null })
    }

    @Test
    fun aGroupChatsMembersAreAddedFromTheBuddiesAndMessaged() {
        val cy = t.xmppAccount("cy29")
        val eve = t.xmppAccount("eve29")
        // Eve is in Cy's roster, which makes her the first entry the add-member picker offers.
        XmppRosterApi.get(cy.sdkXmppAccount!!).addRosterItem(eve.userAtDomain, "Eve", emptyList())
        // The group chat starts with dee29 only. test() subscribes to the returned stream so that
        // the creation runs.
        BriaGraph.chatRoomApi.createGroupChat(listOf(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, cy.userAtDomain, "dee29@example.com"))).test()
        t.flush()

        val conv = openTheConversation("Group chat")
        t.eventually({ conv.toolbar.menu.findItem(R.id.conv_menu_members) })
        conv.toolbar.menu.performIdentifierAction(R.id.conv_menu_members, 0)
        assertEquals(EMainScreenList.CHAT_ROOM_MEMBERS, shown)
        val members = (screens.getScreen(EMainScreenList.CHAT_ROOM_MEMBERS) as ChatRoomMembersScreen).binding
        // The add button becomes visible once the members screen has loaded.
        t.eventually({ members.chatRoomMembersScreenAddMember.visibility }, { it == View.VISIBLE })
        members.chatRoomMembersScreenAddMember.performClick()
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Eve", pick.listView.adapter.getItem(0).toString())
        // Eve's entry is checked first, then the positive button confirms the choice.
        pick.listView.performItemClick(null, 0, 0)
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Eve, invited, joins at once and is listed; her row opens Cy's conversation with her
        val eveRow = t.eventually({ rows(members.chatRoomMembersScreenRecyclerView).singleOrNull() })!!
        assertEquals("Eve", eveRow.text(R.id.list_item_title))
        eveRow.findViewById<View>(R.id.chat_room_members_item_action_message).performClick()
        assertEquals(EMainScreenList.CONVERSATION, shown)
        // The key that Cy's one-to-one conversation with Eve should carry, built the same way the
        // app builds it.
        val withEve = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, cy.userAtDomain, eve.userAtDomain)
        t.eventually({ (screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen).presenter.imConversationData?.remoteKey }, { it == withEve })
    }
}
