/*
 * Drives the conversation screen in two ways: hosted alone in ConvTestActivity, whose coordinator
 * opens it from the intent's extras, or reached from MainActivity's Messages list. Local XMPP or
 * SIP accounts come from CallTestPhone. A sent message reaches the other account only after
 * phone.flush or t.flush, and a screen update applies only once the main looper is idled, so most
 * checks poll with eventually. RecyclerViews are measured and laid out by hand before their rows
 * are read. tearDown destroys whichever activities a test built, then the phone.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppHttpUploadApi
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.XmppVCardApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.eventually
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.ScreenFlow
import com.lanvino.common.uiframework.screens.TestScreens
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.VoipService
import com.lanvino.voip.ui.main.contacts.ContactTabManager
import com.lanvino.voip.ui.main.contacts.TestContactsProvider
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.RandomAccessFile

/**
 * A bare host activity on the shared activity_screen_host layout, with empty branding, whose
 * screens are coordinated by EConvTestScreen.COORDINATOR.
 */
class ConvTestActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = EConvTestScreen.COORDINATOR
    override fun getScreenBranding() = object : IScreenBranding {}
    override fun getLayoutResourceId() = com.lanvino.common.R.layout.activity_screen_host

    override fun onCreate(savedInstanceState: Bundle?) {
        // ModuleClassFinder.instance is filled only when still null, so one set earlier in the run
        // is kept. It is set before super.onCreate so the base activity's creation already finds
        // it.
        if (ModuleClassFinder.instance == null) {
            // The activity's own class fills every slot but the fourth, which gets VoipService.
            ModuleClassFinder.instance = ModuleClassFinder(javaClass, javaClass, javaClass, VoipService::class.java, javaClass)
        }
        super.onCreate(savedInstanceState)
    }
}

/** Opens the conversation screen with the launch bundle of the activity's intent. */
class ConvTestCoordinator : TestScreens.Screen(), ICoordinator {
    /**
     * Only the screen now in the content container counts as visible; with none there the list is
     * empty.
     */
    override fun getVisibleScreens() = listOfNotNull(screenManager.getScreenIn(content)?.descriptor)
    override fun openDrawer() {}
    /**
     * Each navigation gets a fresh ScreenFlow on the same content container, carrying the given
     * bundle, which may be null.
     */
    override fun flow(bundle: Bundle?) = ScreenFlow(screenManager, content, bundle)
    /**
     * The intent's extras become the launch bundle of the conversation screen, whether they are
     * buddy keys with a conversation type or a chat room id.
     */
    override fun handleIntent(intent: Intent) = flow(intent.extras).goTo(EConvTestScreen.CONVERSATION)
}

/** The conversation screen between two local accounts of the SDK stand-in: what it sends, receives and lists. */
@RunWith(RobolectricTestRunner::class)
class ConvScreenTest {
    /**
     * One CallTestPhone per test instance. Its phone, account registry and chat API are all
     * reached through BriaGraph.
     */
    private val t = CallTestPhone()
    private val phone = t.phone
    /**
     * The registry is expected to be the concrete Accounts that ChatInitializer is given; the cast
     * throws otherwise.
     */
    private val accounts = BriaGraph.accounts as Accounts
    /**
     * A getter, so BriaGraph.chatApi is read anew on every use rather than captured once.
     */
    private val chatApi get() = BriaGraph.chatApi
    /**
     * Both controllers stay null until built, so tearDown closes only the activities a test
     * created.
     */
    private var activity: ActivityController<ConvTestActivity>? = null
    private var main: ActivityController<MainActivity>? = null

    init {
        // Presence is switched on before chatApi is first read. The bare read that follows makes
        // the chat API exist, and the wait after it holds construction until messaging and
        // presence report enabled.
        BriaGraph.settings.set(ESetting.ImPresence, true)
        chatApi
        eventually { BriaGraph.messagingAndPresence.isEnabledStateFlow.value }
    }

    @After
    fun tearDown() {
        // Each built activity goes through pause, stop and destroy in turn; the phone is destroyed
        // only after both are down.
        activity?.pause()?.stop()?.destroy()
        main?.pause()?.stop()?.destroy()
        phone.destroy()
    }

    private fun account(user: String) = t.xmppAccount(user)

    /**
     * A one-buddy launch bundle: the key joins the local account's type and address with the
     * remote address, and the type is fixed to XMPP. The same bundle serves as activity extras and
     * as ChatInitializer input.
     */
    private fun buddy(from: Account, to: String) = Bundle().apply {
        putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(from.type, from.userAtDomain, to)))
        putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
    }

    /**
     * Each call builds a new host activity and replaces the stored controller. The screen is
     * looked up straight after setup, and the cast fails if the conversation screen is not there
     * yet.
     */
    private fun open(bundle: Bundle): ConvScreen {
        activity = Robolectric.buildActivity(ConvTestActivity::class.java, Intent().putExtras(bundle)).setup()
        return activity!!.get().newScreenManager.getScreen(EConvTestScreen.CONVERSATION) as ConvScreen
    }

    /**
     * The text is set rather than typed, send is clicked, and the flush carries the message to the
     * peer account.
     */
    private fun ConvScreen.send(text: String) {
        binding.root.findViewById<EditText>(R.id.conv_input).setText(text)
        binding.root.findViewById<android.view.View>(R.id.conv_send).performClick()
        phone.flush()
    }

    /** The texts of the listed messages, once the list holds [count] of them. */
    private fun ConvScreen.listed(count: Int): List<String> {
        // Each round idles the main looper so posted list updates apply. Only items with a
        // conversation message are counted, so date dividers are skipped. The count must equal
        // [count] exactly: a list that passes it never matches, and the wait fails.
        eventually { shadowOf(Looper.getMainLooper()).idle(); adapter.items.count { it.conversationMessage != null } == count }
        // Texts come in adapter order, and items whose message has no text are dropped.
        return adapter.items.mapNotNull { it.conversationMessage?.text }
    }

    /**
     * The peer's side of a conversation, built from the same bundle the screen would use.
     * blockingFirst takes the first emission, and !! fails if it carries no conversation data.
     */
    private fun conversation(from: Account, to: String) =
        ChatInitializer(BriaGraph.imData, chatApi, accounts).parse(buddy(from, to)).blockingFirst().imConversationData!!

    // the sandbox lays out no views: a list read is laid out here
    private fun RecyclerView.lay() = apply {
        // Exact 1000 by 4000 pixel specs; only rows that fit in those 4000 pixels get bound views.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
    }

    /** MainActivity's Messages list (started once), where the conversation whose last message is [last] is opened. */
    private fun openFromMessages(last: String): ConvScreen {
        // MainActivity is built on the first call only and reused afterwards, so a later call
        // opens a second conversation from the same activity.
        val activity = (main ?: Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }).get()
        // Messages is clicked every time, which brings the list back after another screen was
        // shown.
        activity.findViewById<View>(R.id.main_navigation_messages).performClick()
        val list = activity.newScreenManager.getScreen(EMainScreenList.CONVERSATION_LIST)!!.layout.findViewById<RecyclerView>(R.id.list_screen_list)
        // Each poll lays the list out again and returns null until a bound row's description
        // equals [last]. !! then fails only if the wait gave up.
        t.eventually({ list.lay(); (0 until list.childCount).map(list::getChildAt).firstOrNull {
            it.findViewById<TextView>(R.id.list_item_description).text.toString() == last
        } })!!.performClick()
        return activity.newScreenManager.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
    }

    /**
     * This checks whether the item is in the toolbar menu, not whether it is visible.
     */
    private fun ConvScreen.shows(item: Int) = toolbar.menu.findItem(item) != null

    private fun ConvScreen.tap(item: Int) {
        // Waits until the item is in the menu, fires it as if chosen, then flushes so its effects
        // reach the accounts.
        t.eventually({ shows(item) }, { it })
        toolbar.menu.performIdentifierAction(item, 0)
        t.flush()
    }

    /**
     * Read anew on each use, so it always gives the dialog shown most recently.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun pick(item: String) {
        // The item is found by its label, as the dialog lists it.
        shadowOf(dialog).run { clickOnItem(items.indexOfFirst { it.toString() == item }) }
        t.flush()
    }

    /** The row of the message [text]. */
    private fun ConvScreen.row(text: String): View {
        // The row is found by the first message with that text. findViewHolderForAdapterPosition
        // gives null for an item not bound within the laid-out height, and !! then throws.
        val list = layout.findViewById<RecyclerView>(R.id.conv_message_list).lay()
        return list.findViewHolderForAdapterPosition(adapter.items.indexOfFirst { it.conversationMessage?.text == text })!!.itemView
    }

    @Test
    fun theMenuAddsTheBuddyCallsTheNumberChosenInsertsAQuickResponseShowsTheBuddyAndHandsASipPeerToTheContactEditor() {
        // Contacts can be read and the address book holds Kim Lo with id 7; that id is the one the
        // edit intent is checked against later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).contacts += Triple("7", "Kim Lo", listOf("700"))
        val ivy = t.account("ivy", EAccountSetting.IsIMPresence to true)
        val kim = t.remoteParty("kim", answers = true)
        account("ann29")
        val bo = account("bo29")
        // Bo's vCard lists an email, then Kim's address. The call dialog is expected to offer
        // exactly these two, in this order.
        XmppVCardApi.get(bo.sdkXmppAccount!!).setVCard("Bo Ek", "bo", "nobody29@example.com", listOf(kim.address))
        // Bo writes Ann first, so the Messages list shows the conversation under "call me".
        chatApi.sendMessage(conversation(bo, "ann29@example.com"), "call me")
        phone.flush()
        var screen = openFromMessages("call me")

        // Bo, no buddy yet, is added once Ann confirms; then his numbers are offered, and the one chosen is called
        screen.tap(R.id.conv_menu_save_buddy)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.tap(R.id.conv_menu_call)
        // Once Bo is saved as a buddy, the save item leaves the menu.
        assertFalse(screen.shows(R.id.conv_menu_save_buddy))
        assertEquals(listOf("nobody29@example.com", kim.address), shadowOf(dialog).items.map { it.toString() })
        pick(kim.address)
        assertEquals(kim.address, t.eventually({ t.callsApi.activeCall })!!.remoteUser)
        // The call is hung up before the menu is used again.
        t.callsApi.hangup(t.callsApi.activeCall!!.callId)
        screen.tap(R.id.conv_menu_quick_responses)
        // The last quick response is picked, and it is expected to land in the input field
        // unchanged.
        val response = BriaGraph.quickResponseHelper.quickResponseItems.last().text
        pick(response)
        assertEquals(response, screen.layout.findViewById<EditText>(R.id.conv_input).text.toString())
        screen.tap(R.id.conv_menu_view_buddy)
        // View buddy switches MainActivity to the contacts root with the Buddies tab active.
        val root = main!!.get().newScreenManager.getScreen(EMainScreenList.CONTACT_ROOT) as ContactRootScreen
        assertEquals(ContactTabManager.Tab.BUDDIES, root.presenter.activeTabItem.type)

        // a SIP peer goes to the device's contact editor: a new contact, or one picked from the address book
        SipInstantMessageApi.get(kim).sendMessage(ivy.userAtDomain, "save me")
        t.flush()
        screen = openFromMessages("save me")
        screen.tap(R.id.conv_menu_save_buddy)
        // the contact editor, among the activities started
        fun started(action: String) = generateSequence { shadowOf(main!!.get()).nextStartedActivity }.last { it.action == action }
        started(Intent.ACTION_INSERT).run {
            assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, type)
            val sip = getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, ContentValues::class.java)!!.single()
            assertEquals(kim.address, sip.getAsString(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS))
        }
        // Add to existing waits for a shown dialog that lists Kim Lo from the address book.
        // Picking her opens the edit intent for contact 7.
        screen.tap(R.id.conv_menu_add_to_existing)
        t.eventually({ dialog.takeIf { it.isShowing && shadowOf(it).items?.any { it.toString() == "Kim Lo" } == true } })
        pick("Kim Lo")
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7), started(Intent.ACTION_EDIT).data)
        val id = screen.presenter.imConversationData!!.id
        // Deleting removes the conversation from the store and leaves the Messages list as the
        // last visible screen.
        screen.tap(R.id.conv_menu_delete_conversation)
        t.eventually({ BriaGraph.imData.getConversationById(id) }, { it == null })
        t.eventually({ main!!.get().newScreenManager.coordinator!!.getVisibleScreens().last() }, { it == EMainScreenList.CONVERSATION_LIST })
    }

    @Test
    fun aLongPressSelectsMessagesThatTheMenuCopiesDeletesAndForwardsToTheBuddyPicked() {
        val cy = account("cy29")
        val di = account("di29")
        val eva = account("eva29")
        // Eva is in Cy's roster, so the forward picker lists her by that name.
        XmppRosterApi.get(cy.sdkXmppAccount!!).addRosterItem("eva29@example.com", "Eva", emptyList())
        val atDi = conversation(di, "cy29@example.com")
        // A flush after each send keeps ping before pong.
        listOf("ping", "pong").forEach { chatApi.sendMessage(atDi, it); phone.flush() }
        val screen = openFromMessages("pong")
        screen.listed(2)

        // The long press starts selection, and in selection a plain click adds pong.
        screen.row("ping").performLongClick()
        screen.row("pong").performClick()
        screen.tap(R.id.conv_menu_copy)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // Selected texts are copied in list order, joined by the platform's line separator.
        t.eventually({ clipboard.primaryClip?.getItemAt(0)?.text?.toString() }, { it == "ping" + System.lineSeparator() + "pong" })
        // After copying, selection ends: the conversation menu returns and Copy leaves it.
        t.eventually({ screen.shows(R.id.conv_menu_delete_conversation) && !screen.shows(R.id.conv_menu_copy) }, { it })

        // A new selection of ping alone is deleted, leaving only pong listed.
        screen.row("ping").performLongClick()
        screen.tap(R.id.conv_menu_delete_selected)
        assertEquals(listOf("pong"), screen.listed(1))

        screen.row("pong").performLongClick()
        screen.tap(R.id.conv_menu_forward)
        pick("Eva")
        val toEva = BuddyKeyUtils.getNewBuddyKey(cy.type, cy.userAtDomain, "eva29@example.com")
        // Forwarding moves the screen to Cy's conversation with Eva, and Eva's own conversation
        // with Cy then ends with pong.
        t.eventually({ screen.presenter.imConversationData?.remoteKey }, { it == toEva })
        val atCy = conversation(eva, "cy29@example.com")
        t.eventually({ BriaGraph.imData.getLastMessageForConversation(atCy.id)?.message }, { it == "pong" })
    }

    @Test
    fun aSelectedSmsIsForwardedToTheNumberTypedOnly() {
        BriaGraph.settings.set(ESetting.Sms, true)
        val alice = t.account("alice", EAccountSetting.IsSMS to true)
        // Two plain accounts made the same way. The first is the SMS recipient, the second is
        // where the forward is typed; each is addressed by the part of its address before '@'.
        val (first, typed) = List(2) { t.account("555") }
        main = Robolectric.buildActivity(MainActivity::class.java, Intent("ACTION_SEND_SMS")
            .putExtra("SEND_SMS_TO", first.userAtDomain.substringBefore('@')).putExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER", alice.identifier)).setup()
        val screen = main!!.get().newScreenManager.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
        // The launch intent alone opens the SMS conversation; sending waits until its data is
        // loaded.
        t.eventually({ screen.presenter.imConversationData })
        screen.send("Are you free at 3?")
        screen.listed(1)

        screen.row("Are you free at 3?").performLongClick()
        screen.tap(R.id.conv_menu_forward)
        (shadowOf(dialog).view as EditText).setText(typed.userAtDomain.substringBefore('@'))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The unread count of the given account's SIP conversation with Alice, or null when that
        // conversation does not exist.
        fun unread(at: Account) = BriaGraph.imData.getConversationByRemoteKeyAndType(BuddyKeyUtils.getNewBuddyKey(at.type, at.userAtDomain,
            alice.userAtDomain), ChatType.SIP.typeId)?.let { BriaGraph.imData.getNumberOfUnreadMessagesForConversation(it.id) }
        // The typed number gets the forward as its one unread message, while the first recipient
        // still has only the original one.
        t.eventually({ unread(typed) }, { it == 1 })
        assertEquals(1, unread(first))
    }

    @Test
    fun aConversationWithABuddySendsReceivesListsAndMarksRead() {
        val ann = account("ann14")
        val bo = account("bo14")
        val screen = open(buddy(ann, "bo14@example.com"))
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.imConversationData != null }

        // A whitespace-only text is not sent: the list later holds exactly two messages, and a
        // third would never let that count match.
        screen.send("   ")
        screen.send("hello Bo")
        // Bo's side of the conversation, reached through the same bundle parsing the screen uses.
        val atBo = ChatInitializer(BriaGraph.imData, chatApi, accounts).parse(buddy(bo, "ann14@example.com"))
            .blockingFirst().imConversationData!!
        assertEquals("hello Bo", BriaGraph.imData.getLastMessageForConversation(atBo.id)!!.message)
        chatApi.sendMessage(atBo, "hi Ann")
        phone.flush()

        assertEquals(listOf("hello Bo", "hi Ann"), screen.listed(2))
        // Messages are listed oldest first, under a date divider that comes first in the list.
        assertTrue(screen.adapter.items.first() is MessageListItemData.DateDivider)
        val annId = screen.presenter.imConversationData!!.id
        // Showing the conversation marks Ann's copy read. Bo's message then reaches
        // OUTGOING_DISPLAYED, but only after flushes deliver the read state.
        eventually { shadowOf(Looper.getMainLooper()).idle(); BriaGraph.imData.getNumberOfUnreadMessagesForConversation(annId) == 0 }
        eventually { phone.flush(); BriaGraph.imData.getLastMessageForConversation(atBo.id)!!.status == ImStatusData.OUTGOING_DISPLAYED }
    }

    @Test
    fun aChatRoomSendsToItsMembersAndListsTheirMessages() {
        val cid = account("cid14")
        val dee = account("dee14")
        val rooms = BriaGraph.chatRoomApi
        val repo = BriaGraph.imData.chatRepo
        val jid = Jid.fromString("lobby14@conference.example.com")
        // Cid joins the lobby from a local room record. Dee requests the room list first, and only
        // that request puts the lobby into the server rooms repo she then joins from.
        rooms.joinRooms(listOf(LocalRoomInfo("Lobby", "", jid, null, true, 0)), cid.sdkXmppAccount!!)
        rooms.requestRoomList(dee)
        phone.flush()
        rooms.joinRooms(listOf(repo.serverRoomsRepo.get(jid)!!), dee.sdkXmppAccount!!)
        phone.flush()
        // Each account keeps its own record of the room, looked up by the account's address and
        // the room jid.
        val cidRoom = repo.getChatRoom("cid14@example.com", jid)!!
        // A chat room id in the bundle opens the room in place of a buddy conversation.
        val screen = open(Bundle().apply { putLong(ConvPresenter.KEY_CHAT_ROOM_ID, cidRoom.id) })
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.chatRoom != null }

        screen.send("hi room")
        val deeRoom = repo.getChatRoom("dee14@example.com", jid)!!
        assertEquals(listOf("hi room"), repo.getNMessageWithOffsetForChat(deeRoom.id, 0, 10).map { it.text })
        chatApi.sendMessage(deeRoom, "hi Cid")
        phone.flush()
        assertEquals(listOf("hi room", "hi Cid"), screen.listed(2))
        // The title is the room's name as given when Cid joined it.
        assertEquals("Lobby", screen.presenter.getTitle())
    }

    @Test
    fun selectedMessagesAreCopiedAndDeletedAndSoIsTheConversation() {
        val eli = account("eli14")
        account("fox14")
        val screen = open(buddy(eli, "fox14@example.com"))
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.imConversationData != null }
        screen.send("one")
        screen.send("two")
        screen.listed(2)
        // Clicking every message selects both.
        screen.adapter.items.filter { it.conversationMessage != null }.forEach { screen.onItemClicked(it) }
        assertEquals("one" + System.lineSeparator() + "two", screen.presenter.dataProvider.getSelectedMessagesAsString().text)

        // Clicking the last message again drops it from the selection, so only "one" is deleted
        // and "two" stays.
        screen.onItemClicked(screen.adapter.items.last { it.conversationMessage != null })
        screen.presenter.deleteSelectedMessages()
        assertEquals(listOf("two"), screen.listed(1))

        // forwarded to a buddy of the roster: the screen goes on in the conversation with that buddy
        val gil = account("gil14")
        XmppRosterApi.get(eli.sdkXmppAccount!!).addRosterItem("gil14@example.com", "Gil", emptyList())
        phone.flush()
        // "two" is selected again and forwarded to Gil, who is in Eli's roster.
        screen.onItemClicked(screen.adapter.items.last { it.conversationMessage != null })
        val toGil = BuddyKeyUtils.getNewBuddyKey(eli.type, eli.userAtDomain, "gil14@example.com")
        screen.presenter.forwardSelectedMessages(listOf(BriaGraph.buddies.getBuddyByNewKey(toGil)!!))
        // The list still shows "two" alone right after the forward, before the screen moves on to
        // Gil.
        assertEquals(listOf("two"), screen.listed(1))
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.imConversationData?.remoteKey == toGil }
        // Gil's own XMPP conversation with Eli then holds "two" as its last message.
        val atGil = BriaGraph.imData.getConversationByRemoteKeyAndType(BuddyKeyUtils.getNewBuddyKey(gil.type, gil.userAtDomain, eli.userAtDomain), ChatType.XMPP.typeId)!!
        assertEquals("two", BriaGraph.imData.getLastMessageForConversation(atGil.id)!!.message)

        val id = screen.presenter.imConversationData!!.id
        screen.presenter.handleDeleteConversation()
        eventually { shadowOf(Looper.getMainLooper()).idle(); BriaGraph.imData.getConversationById(id) == null }
    }

    @Test
    fun theSipPeerIsCalledFromTheConversation() {
        val kim = t.remoteParty("kim", answers = true)
        val ivy = t.account("ivy", EAccountSetting.IsIMPresence to true)
        val screen = open(Bundle().apply {
            putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(ivy.type, ivy.userAtDomain, kim.address)))
            putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
        })
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.imConversationData != null }
        // A SIP conversation can be called, and the call reaches Kim and becomes active.
        assertTrue(screen.presenter.canCall())

        screen.presenter.call()
        val call = t.eventually({ t.callsApi.activeCall })!!
        assertEquals(listOf(kim.address, ECallState.ACTIVE), listOf(call.remoteUser, call.state))
    }

    @Test
    fun filesGoByTransferAndFailedMessagesAreResentAndFound() {
        val gus = account("gus14")
        val hal = account("hal14")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = open(buddy(gus, "hal14@example.com"))
        eventually { shadowOf(Looper.getMainLooper()).idle(); screen.presenter.imConversationData != null }
        // A message's status is read from the store by the id of its list item, not from the item
        // itself.
        fun status(text: String) = screen.adapter.items.first { it.conversationMessage?.text == text }.let { BriaGraph.imData.getMessageById(it.id)!!.status }

        // too big to upload: offered by file transfer instead; the offer is withdrawn
        val big = File(app.cacheDir, "big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(XmppHttpUploadApi.MAX_FILE_SIZE + 1) } }
        screen.sendFiles(listOf(big.path))
        eventually { phone.flush(); screen.listed(1) == listOf("big.bin") && status("big.bin") == ImStatusData.OUTGOING_FT_WAITING }
        // The rejected item is the last one listed, the outgoing offer, and the offer ends as
        // OUTGOING_FT_FAILED.
        screen.reject(screen.adapter.items.last())
        eventually { phone.flush(); status("big.bin") == ImStatusData.OUTGOING_FT_FAILED }

        // files offered by the peer: one accepted, one declined
        val atHal = ChatInitializer(BriaGraph.imData, chatApi, accounts).parse(buddy(hal, "gus14@example.com")).blockingFirst().imConversationData!!
        val photo = File(app.cacheDir, "cat.png").apply { writeText("png") }
        val note = File(app.cacheDir, "note.txt").apply { writeText("txt") }
        BriaGraph.fileTransfer.sendFiles(listOf(FileInfo.FilePath(photo.path), FileInfo.FilePath(note.path)), atHal).blockingGet()
        phone.flush()
        // Three messages: the withdrawn big.bin offer and Hal's two files.
        screen.listed(3)
        screen.accept(screen.adapter.items.first { it.conversationMessage?.text == "cat.png" })
        screen.reject(screen.adapter.items.first { it.conversationMessage?.text == "note.txt" })
        eventually { phone.flush(); status("cat.png") == ImStatusData.INCOMING_FT_COMPLETE && status("note.txt") == ImStatusData.INCOMING_FT_REJECTED }
        // The accepted file is stored with its contents intact, at the path recorded for its
        // message.
        assertEquals("png", File(BriaGraph.imData.getMessageByExternalId(screen.adapter.items.first { it.conversationMessage?.text == "cat.png" }.externalId)!!.filePath).readText())

        // a message the offline peer never got is resent once the peer is back
        hal.sdkXmppAccount!!.disable()
        phone.flush()
        screen.send("are you there")
        screen.listed(4)
        eventually { phone.flush(); ImStatusData.OUTGOING_ERROR_STATE_LIST.contains(status("are you there")) }
        hal.sdkXmppAccount!!.enable()
        phone.flush()
        screen.resend(screen.adapter.items.first { it.conversationMessage?.text == "are you there" })
        eventually { phone.flush(); BriaGraph.imData.getLastMessageForConversation(atHal.id)!!.message == "are you there" }

        // The search is case-insensitive: "THERE" finds "are you there", and it is the only
        // message listed.
        screen.search("THERE")
        assertEquals(listOf("are you there"), screen.listed(1))
    }
}
