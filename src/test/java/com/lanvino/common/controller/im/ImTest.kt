/*
 * Runs the app's chat, presence, room, file and sync layers on real accounts registered against an
 * in-process phone. Every test reaches these layers through the same application graph. Each test
 * makes accounts through account, which creates, enables, connects and flushes them, and opens
 * conversations through the same ChatInitializer path a screen uses. Because each SDK action only
 * takes effect when the phone is flushed, tests flush after each step or poll with eventually.
 * User names carry a per-test number, so accounts from different tests on the shared graph do not
 * collide.
 */
package com.lanvino.common.controller.im

import android.os.Bundle
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.XmppRosterApi
import com.counterpath.sdk.XmppVCardApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Remotesync.ClientDeviceInfo
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.calllog.repository.await
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Waits up to 5 s for [condition]. */
fun eventually(condition: () -> Boolean) {
    // The condition is checked before each 20 ms sleep. Past the 5000 ms deadline, check throws
    // IllegalStateException with a fixed message.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/**
 * Accounts of the app registered on an in-process phone. The licence check refuses, so the app does not register
 * them: each test connects their SDK accounts itself, as the SDK would once registration is allowed.
 */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    private val context = RuntimeEnvironment.getApplication()
    private val phone = SipPhoneAndroid(context)
    /**
     * The graph's accounts are cast to the concrete class, because initRegistration and
     * createAccount are called on it.
     */
    private val accounts = BriaGraph.accounts as Accounts
    /**
     * Both are getters, so each read goes back to the graph instead of caching a value in the
     * test.
     */
    private val imData get() = BriaGraph.imData
    private val chatApi get() = BriaGraph.chatApi

    init {
        // IM and presence are switched on before anything else. The bare read of chatApi only
        // obtains the chat API, and the wait below blocks until messaging reports itself enabled,
        // before registration is set up.
        BriaGraph.settings.set(ESetting.ImPresence, true)
        chatApi
        eventually { BriaGraph.messagingAndPresence.isEnabledStateFlow.value }
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
    }

    @After
    fun tearDown() = phone.destroy()

    private fun account(type: EAccountType, user: String, vararg more: Pair<EAccountSetting, Any>): Account {
        // Starts from the graph's generic template for the account type and overrides user,
        // domain, password and any extra settings.
        val template = AccountTemplate("test", BriaGraph.settings.getAccountTemplatesProvider().getGenericTemplate(type)!!).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "pw")
            more.forEach { (setting, value) -> set(setting, value) }
        }
        return accounts.createAccount(template).account!!.also {
            // The app-level enable is followed by the SDK account's own enable, XMPP if the
            // account has one and SIP otherwise. The flush lets the registration complete before
            // the account is used.
            accounts.enableAccount(it)
            it.sdkXmppAccount?.enable() ?: it.sdkSipAccount!!.enable()
            phone.flush()
        }
    }

    private fun conversation(from: Account, to: String, type: ChatType = ChatType.XMPP): ImConversationData {
        val bundle = Bundle().apply {
            // One buddy key, built from the sender's type and address and the remote address, plus
            // the chat type is what ChatInitializer reads to find or create the conversation.
            putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(from.type, from.userAtDomain, to)))
            putInt("CONVERSATION_TYPE", type.typeId)
        }
        return ChatInitializer(imData, chatApi, accounts).parse(bundle).blockingFirst().imConversationData!!
    }

    /**
     * Looks up the receiving side's conversation by a key built from the receiver's address and
     * the sender's. The !! makes the test fail here if the message created none.
     */
    private fun received(by: Account, from: String, type: ChatType = ChatType.XMPP) =
        imData.getConversationByRemoteKeyAndType(BuddyKeyUtils.getNewBuddyKey(by.type, by.userAtDomain, from), type.typeId)!!

    @Test
    fun aMessageToAnotherLocalAccountIsDeliveredStoredUnreadThenReadAndDisplayed() {
        val alice = account(EAccountType.Xmpp, "alice1")
        val bob = account(EAccountType.Xmpp, "bob1")
        val unreadThreads = imData.getUnreadImThreadCountFlowable()
        // await with an always-true predicate takes the current unread thread count as the
        // baseline.
        val before = unreadThreads.await { true }

        chatApi.sendMessage(conversation(alice, "bob1@example.com"), "hello")
        phone.flush()

        // Calling conversation again must return the same stored conversation, so the sender's
        // last message is read from the conversation it was sent in.
        val sent = imData.getLastMessageForConversation(conversation(alice, "bob1@example.com").id)!!
        assertEquals(ImStatusData.OUTGOING_DELIVERED, sent.status)
        val atBob = received(bob, "alice1@example.com")
        assertEquals("hello", imData.getLastMessageForConversation(atBob.id)!!.message)
        assertEquals(1, imData.getNumberOfUnreadMessagesForConversation(atBob.id))
        // The receiver's unread count rises by exactly one thread, then drops back once the
        // messages are marked read.
        unreadThreads.await { it == before + 1 }

        imData.markMessagesRead(atBob.id)
        unreadThreads.await { it == before }
        // The displayed receipt travels back to the sender only through the phone, so each poll
        // flushes first.
        eventually { phone.flush(); imData.getMessageById(sent.id)!!.status == ImStatusData.OUTGOING_DISPLAYED }

        // a SIP message to nobody registered fails, and says so
        val carol = account(EAccountType.Sip, "carol1", EAccountSetting.IsIMPresence to true)
        val failures = mutableListOf<Int>()
        // The observer collects only the numeric failure code and ignores the other two arguments.
        val observer = IChatApiObserver { code, _, _ -> failures.add(code.code) }
        chatApi.attachObserver(observer)
        chatApi.sendMessage(conversation(carol, "nobody@example.com", ChatType.SIP), "anyone?")
        phone.flush()
        // SIP reports the unregistered target with code 404.
        assertEquals(listOf(404), failures)
    }

    @Test
    fun conversationsAreListedPagedAndDeleted() {
        val ann = account(EAccountType.Xmpp, "ann2")
        val ben = account(EAccountType.Xmpp, "ben2")
        val toBen = conversation(ann, "ben2@example.com")
        (1..5).forEach { chatApi.sendMessage(toBen, "m$it"); Thread.sleep(2) }
        phone.flush()

        val atBen = received(ben, "ann2@example.com")
        // Offset 1 skips the newest message, m5, and a count of 2 returns m4 then m3.
        assertEquals(listOf("m4", "m3"), imData.getNMessageWithOffsetForConversation(atBen.id, 1, 2).map { it.message })
        val listed = imData.getAllConversationsForPeopleTab().map { it.id }
        // The people tab lists both sides' one-to-one conversations, the sender's and the
        // receiver's.
        assertTrue(listed.containsAll(listOf(ConversationId.OneOnOneId(atBen.id), ConversationId.OneOnOneId(toBen.id))))

        val removed = imData.conversationRemoved.test()
        // The removal is awaited on conversationRemoved before checking that both the conversation
        // and its messages are gone.
        imData.removeConversation(atBen)
        removed.awaitCount(1)
        assertNull(imData.getConversationById(atBen.id))
        assertTrue(imData.getNMessageWithOffsetForConversation(atBen.id, 0, 10).isEmpty())
    }

    @Test
    fun draftsAreKeptAndComposingIsToldUntilTheMessageComes() {
        val cy = account(EAccountType.Xmpp, "cy3")
        val di = account(EAccountType.Xmpp, "di3")
        val toDi = conversation(cy, "di3@example.com")
        val drafts = BriaGraph.draftInstantMessages
        drafts.store(ConversationId.OneOnOneId(toDi.id), android.text.SpannableStringBuilder("half a"))
        assertEquals("half a", drafts.retrieve(ConversationId.OneOnOneId(toDi.id)).toString())
        // A whitespace-only draft is not kept, so the earlier "half a" is cleared and retrieve
        // gives null.
        drafts.store(ConversationId.OneOnOneId(toDi.id), android.text.SpannableStringBuilder(" "))
        assertNull(drafts.retrieve(ConversationId.OneOnOneId(toDi.id)))

        chatApi.sendMessage(toDi, "first")
        phone.flush()
        val atDi = ConversationId.OneOnOneId(received(di, "cy3@example.com").id)
        // Events are filtered to the receiver's view of the conversation. The true must come from
        // setComposingMessage, and the false from the arrival of "second".
        val events = BriaGraph.isComposingSource.observable.filter { it.conversationId == atDi }.test()
        chatApi.setComposingMessage(Conversation.OneOnOne(toDi), cy, true)
        chatApi.sendMessage(toDi, "second")
        phone.flush()
        assertEquals(listOf(true, false), events.values().map { it.isComposing })
    }

    @Test
    fun chatRoomsAreJoinedListedAndLeft() {
        val eve = account(EAccountType.Xmpp, "eve4")
        val fay = account(EAccountType.Xmpp, "fay4")
        val rooms = BriaGraph.chatRoomApi
        val repo = imData.chatRepo
        val jid = Jid.fromString("lobby4@conference.example.com")

        // Eve joins first and creates the room. Fay learns of it only through the room list
        // request, and then joins with the server's entry.
        rooms.joinRooms(listOf(LocalRoomInfo("Lobby", "", jid, null, true, 0)), eve.sdkXmppAccount!!)
        rooms.requestRoomList(fay)
        phone.flush()
        assertEquals("Lobby", repo.serverRoomsRepo.get(jid)!!.name)
        rooms.joinRooms(listOf(repo.serverRoomsRepo.get(jid)!!), fay.sdkXmppAccount!!)
        phone.flush()

        val eveRoom = repo.getChatRoom("eve4@example.com", jid)!!
        // Eve, who created the room, is its owner.
        assertEquals(true, eveRoom.isUserOwner)
        chatApi.sendMessage(eveRoom, "hi all")
        phone.flush()
        val fayRoom = repo.getChatRoom("fay4@example.com", jid)!!
        assertEquals(listOf("hi all"), repo.getNMessageWithOffsetForChat(fayRoom.id, 0, 10).map { it.text })
        // Eve's room holds only her own message, already delivered, and Fay's room shows its text.
        assertEquals(ImStatusData.OUTGOING_DELIVERED, repo.getNMessageWithOffsetForChat(eveRoom.id, 0, 10).single().status)

        rooms.leaveRoom(fayRoom)
        phone.flush()
        // After Fay leaves, her copy of the room stays stored but inactive, and Eve's room lists
        // no members.
        assertEquals(ChatRoomState.INACTIVE, repo.getChatRoom(fayRoom.id)!!.state)
        assertTrue(repo.getChatRoom(eveRoom.id)!!.members.isEmpty())
    }

    @Test
    fun groupChatsInviteTheBuddiesWhoJoinAtOnce() {
        val gil = account(EAccountType.Xmpp, "gil5")
        account(EAccountType.Xmpp, "hal5")
        // A group chat started with one buddy key. The result is awaited after a flush, and it
        // must be the Success case with the created room.
        val result = BriaGraph.chatRoomApi.createGroupChat(listOf(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, gil.userAtDomain, "hal5@example.com")))
            .test()
        phone.flush()
        val room = (result.await().values().single() as com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.StartNewGroupChatResult.Success).chatRoom
        // Hal's copy of the room is found by the room's chat key and has to be flagged as a group
        // chat.
        eventually { phone.flush(); imData.chatRepo.getChatRoom("hal5@example.com", room.chatKey)?.isGroupChat == true }
        assertEquals(ChatType.PCR_GROUPCHAT.typeId, room.type)
    }

    @Test
    fun buddiesAndTheirPresenceComeFromTheRoster() {
        val ida = account(EAccountType.Xmpp, "ida6")
        val jon = account(EAccountType.Xmpp, "jon6")
        val xmppBuddies = BriaGraph.xmppBuddies
        // Jon publishes a vCard and Ida adds him to her roster under the alias "J". The buddy's
        // display name must come from the vCard, not the alias.
        XmppVCardApi.get(jon.sdkXmppAccount!!).setVCard("Jon Doe", "jon", "", listOf("+1555"))
        XmppRosterApi.get(ida.sdkXmppAccount!!).addRosterItem("jon6@example.com", "J", emptyList())
        phone.flush()

        val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ida6@example.com", "jon6@example.com")
        val jonBuddy = BriaGraph.buddies.getBuddyByNewKey(key) as com.lanvino.common.controller.contacts.buddy.XmppBuddy
        assertEquals(listOf("Jon Doe", "+1555"), listOf(jonBuddy.formattedNames.nameForDisplay, jonBuddy.vCard.phoneList.single()))
        assertEquals(EPresenceStatus.Available, jonBuddy.presence.status)

        // One own-presence change is expected to reach Ida's view of Jon with both status and
        // note.
        BriaGraph.ownPresenceManager.changePresence(EPresenceStatus.Away, "lunch")
        phone.flush()
        assertEquals(listOf(EPresenceStatus.Away, "lunch"), listOf(jonBuddy.presence.status, jonBuddy.presence.note))
        jon.sdkXmppAccount!!.disable()
        phone.flush()
        // Disabling Jon's SDK account turns his buddy offline, and removing the roster item
        // removes the buddy altogether.
        assertEquals(EPresenceStatus.Offline, jonBuddy.presence.status)

        XmppRosterApi.get(ida.sdkXmppAccount!!).removeRosterItem("jon6@example.com")
        phone.flush()
        assertNull(xmppBuddies.getXmppBuddyByDisplayName("Jon Doe"))
    }

    @Test
    fun sipBuddiesOfTheContactsShowTheirPresence() {
        // Contacts permission is granted first, because the buddy list takes permission state from
        // permissionsObservable.
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        account(EAccountType.Sip, "quin10", EAccountSetting.IsIMPresence to true)
        val rex = account(EAccountType.Sip, "rex10", EAccountSetting.IsIMPresence to true)
        // The extension links the contact id "7" to rex10 at example.com, and the lambda returns a
        // contact named "Rex" for any id it is asked about.
        BriaGraph.contactsDB.addExtension("7", "example.com", "rex10")
        // the address book of the contacts part is not here: the contact comes from the test
        val sipBuddies = SipBuddies(BriaGraph.messagingAndPresence, BriaGraph.sipBuddyPresenceController, BriaGraph.contactsManager,
            BriaGraph.contactsDB, SipBuddyNameFormatterHolder(), BriaGraph.permissionsObservable) { Contact(it, "Rex") }

        // The first non-empty emission must hold exactly one buddy, the one for Rex's extension.
        val buddy = sipBuddies.buddiesFlowable.await { it.isNotEmpty() }.single()
        assertEquals("Rex", buddy.formattedNames.nameForDisplay)
        eventually { phone.flush(); sipBuddies.getBuddy(buddy.key)!!.presence.status == EPresenceStatus.Available }
        rex.sdkSipAccount!!.disable()
        phone.flush()
        assertEquals(EPresenceStatus.Offline, sipBuddies.getBuddy(buddy.key)!!.presence.status)

        // Removing the buddy also deletes its extension row. shutdown then stops the buddy list.
        sipBuddies.removeBuddy(buddy)
        assertTrue(BriaGraph.contactsDB.getAllExtensionsData().isEmpty())
        sipBuddies.shutdown()
    }

    @Test
    fun fileTransfersAndDownloadsKeepTheirState() {
        val kim = account(EAccountType.Xmpp, "kim7")
        val lea = account(EAccountType.Xmpp, "lea7")
        val toLea = conversation(kim, "lea7@example.com")
        val photo = File(context.cacheDir, "cat.png").apply { writeText("png") }
        val transfers = BriaGraph.fileTransfer

        // The same path is sent twice, which makes two transfer offers. sendFiles reports true
        // when both are started.
        assertTrue(transfers.sendFiles(listOf(FileInfo.FilePath(photo.path), FileInfo.FilePath(photo.path)), toLea).blockingGet())
        phone.flush()
        // The first two messages at Lea arrive as unread transfer offers. One is accepted and one
        // rejected, and the sender sees COMPLETE and REJECTED in the same order.
        val (first, second) = imData.getNMessageWithOffsetForConversation(received(lea, "kim7@example.com").id, 0, 2)
        assertEquals(ImStatusData.INCOMING_FT_UNREAD, first.status)
        transfers.acceptMessage(first)
        transfers.rejectMessage(second)
        phone.flush()
        // The accepted file is stored at Lea with the original content.
        assertEquals("png", File(imData.getMessageById(first.id)!!.filePath).readText())
        assertEquals(listOf(ImStatusData.OUTGOING_FT_COMPLETE, ImStatusData.OUTGOING_FT_REJECTED),
            imData.getNMessageWithOffsetForConversation(toLea.id, 0, 2).map { it.status })

        // a transfer still offered when the app starts again has failed
        transfers.sendFiles(listOf(FileInfo.FilePath(photo.path)), toLea).blockingGet()
        phone.flush()
        // Building a second FileTransferApi is how the test simulates a restart. Its construction
        // turns the still-offered outgoing transfer into OUTGOING_FT_FAILED.
        FileTransferApi(context, imData, { chatApi }, BriaGraph.messagingAndPresence)
        assertEquals(ImStatusData.OUTGOING_FT_FAILED, imData.getLastMessageForConversation(toLea.id)!!.status)

        // an uploaded image reaches the other side as a link, and is fetched there
        BriaGraph.fileDownloads.ensureStarted()
        val downloads = BriaGraph.fileDownloads.flowable.test()
        assertEquals(com.lanvino.common.controller.im.filetransfer.FileUpload.InitiateUploadResult.OK,
            BriaGraph.fileUpload.uploadFiles(Conversation.OneOnOne(toLea), listOf(FileInfo.FilePath(photo.path))))
        eventually { phone.flush(); imData.getLastMessageForConversation(received(lea, "kim7@example.com").id)!!.filePath.isNotEmpty() }
        assertTrue(downloads.values().any { it.isNotEmpty() })
        assertEquals("png", File(imData.getLastMessageForConversation(received(lea, "kim7@example.com").id)!!.filePath).readText())
    }

    @Test
    fun messagesAreKeptOnTheSyncServer() {
        // Remote sync has to be on, with a sync server URL, before the chat data and the syncing
        // account are set up. The bare read of imData only obtains it after these settings.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        BriaGraph.settings.set(ESetting.CallHistoryStrettoSyncUrl, "wss://sync.example.com")
        imData
        val max = account(EAccountType.Xmpp, "max8", EAccountSetting.RemoteSyncEnabled to true)
        account(EAccountType.Xmpp, "ned8")
        val toNed = conversation(max, "ned8@example.com")
        chatApi.sendMessage(toNed, "kept")
        phone.flush()
        // The sent message is marked as synced once the server has it.
        assertTrue(imData.getLastMessageForConversation(toNed.id)!!.isAlreadySynced)

        // another device of max sees it, and adds one of its own
        val other = SipRemoteSyncApi.get(phone).create()
        other.configure(WebSocketSettings().apply { webSocketURL = "wss://sync.example.com" }, ClientDeviceInfo(), "")
        other.setAccounts(listOf("max8@example.com"))
        other.connect()
        other.syncItems(listOf(RemoteSyncItem(clientId = "elsewhere", account = "max8@example.com", itemType = RemoteSyncItem.IM,
            state = ImStatusData.OUTGOING_DELIVERED, clientCreatedTime = 5, conversationId = toNed.remoteKey, content = "from my tablet")))
        phone.flush()
        assertEquals("from my tablet", imData.getMessageByExternalId("elsewhere")!!.message)

        // deleting here flags the conversation until the server has the deletion
        imData.removeConversation(toNed)
        // The conversation counts as gone only once it can no longer be fetched, which is polled
        // with flushes.
        eventually { phone.flush(); imData.getConversationById(toNed.id) == null }
        // Remote sync is switched back off in the shared settings, so later tests do not sync.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, false)
    }

    @Test
    fun conversationsOfARemovedXmppAccountGo() {
        val olga = account(EAccountType.Xmpp, "olga9")
        val pia = account(EAccountType.Xmpp, "pia9")
        chatApi.sendMessage(conversation(pia, "olga9@example.com"), "bye")
        phone.flush()
        val atOlga = received(olga, "pia9@example.com")
        val removed = imData.conversationRemoved.test()
        // Deleting Olga's account must emit a removal for her conversation with Pia and leave it
        // unfetchable.
        accounts.deleteAccount(olga)
        eventually { removed.values().any { it?.id == atOlga.id } }
        assertNull(imData.getConversationById(atOlga.id))
    }
}
