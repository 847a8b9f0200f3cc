package com.lanvino.voip.ui.main.im

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.XmppAccountApi
import com.counterpath.sdk.XmppAccountSettings
import com.counterpath.sdk.XmppChatApi
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.XmppRosterApi
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The conversation screen's file buttons and its header and input extras, from MainActivity's list of conversations. */
@RunWith(RobolectricTestRunner::class)
class ConvControlsTest {
    private val t = CallTestPhone()
    private val context = t.context
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()

    init {
        t.imOn()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    /** The rows the list shows, laid out [height] high (the sandbox lays out no views). */
    private fun rows(list: RecyclerView, height: Int = 4000): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, height)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /** The row of the list's item at [position], laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        rows(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /** Opens the conversation titled [title] from the Messages list of the navigation. */
    private fun open(title: String): ConvScreen {
        if (controller == null) controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.findViewById<View>(R.id.main_navigation_messages).performClick()
        val screens = activity.newScreenManager
        val list = screens.getScreen(EMainScreenList.CONVERSATION_LIST)!!.layout.findViewById<RecyclerView>(R.id.list_screen_list)
        t.eventually({ rows(list).firstOrNull { it.text(R.id.list_item_title) == title } })!!.performClick()
        return screens.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
    }

    private fun ConvScreen.view(id: Int): View = binding.root.findViewById(id)

    private fun ConvScreen.messageCount() = adapter.items.count { it.conversationMessage != null }

    @Test
    fun aPickedFileAndAPhotoAreSentAndAReceivedFileOpens() {
        val ann = t.xmppAccount("ann31")
        val bo = t.xmppAccount("bo31")
        val atAnn = t.conversation(bo, ann.userAtDomain)
        BriaGraph.chatApi.sendMessage(atAnn, "hi Ann")
        t.flush()
        val screen = open("bo31")
        val lastAtAnn = { t.flush(); BriaGraph.imData.getLastMessageForConversation(atAnn.id)?.message.orEmpty() }

        // the paper clip: the document picker's file goes out as a shared file
        t.eventually({ screen.view(R.id.conv_attach).isShown }, { it })
        screen.view(R.id.conv_attach).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val picked = Uri.parse("content://com.example.documents/document/notes.txt")
        shadowOf(context.contentResolver).registerInputStream(picked, "notes".byteInputStream())
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        t.eventually(lastAtAnn) { "name=notes.txt" in it }

        // the camera: the photo taken into the app's file provider goes out too
        t.eventually({ screen.view(R.id.conv_camera).isShown }, { it })
        screen.view(R.id.conv_camera).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(FileInfo.getFileProviderAuthority(context), photo.authority)
        File(BriaGraph.photosDirectory.directory, photo.lastPathSegment!!).writeText("jpg")
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        t.eventually(lastAtAnn) { Regex("name=photo\\d*\\.jpg").containsMatchIn(it) }

        // a file Bo offers is accepted from its row, and a tap on it shows it through the file provider
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val note = File(context.cacheDir, "note31.txt").apply { writeText("txt") }
        BriaGraph.fileTransfer.sendFiles(listOf(FileInfo.FilePath(note.path)), atAnn).blockingGet()
        val list = screen.view(R.id.conv_message_list) as RecyclerView
        val offer = { screen.adapter.items.indexOfFirst { it.conversationMessage?.text == "note31.txt" } }
        t.eventually(offer) { it >= 0 }
        assertEquals("note31.txt", row(list, offer()).text(R.id.im_item_title))
        // shown, the offer is seen before it is accepted (marking it seen then could undo the accepted transfer's status)
        t.eventually({ screen.adapter.items[offer()].status }, { it == ImStatusData.INCOMING_FT_OFFERED })
        row(list, offer()).findViewById<View>(R.id.im_item_accept_button).performClick()
        t.eventually({ screen.adapter.items[offer()].status }, { it == ImStatusData.INCOMING_FT_COMPLETE })
        shadowOf(activity).clearNextStartedActivities()
        row(list, offer()).findViewById<View>(R.id.im_item_title).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(FileInfo.getFileProviderAuthority(context), view.data!!.authority)
        assertEquals("txt", File(BriaGraph.fileTransfer.downloadFolder, view.data!!.lastPathSegment!!).readText())
    }

    @Test
    fun participantsSmsCounterOlderMessagesAndAMentionInARoom() {
        // an SMS conversation, as the missed call's notification opens it: the characters typed are counted
        BriaGraph.settings.set(ESetting.Sms, true)
        val sue = t.account("sue", EAccountSetting.IsSMS to true)
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent("ACTION_SEND_SMS").putExtra("SEND_SMS_TO", "5551234")
            .putExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER", sue.identifier)).setup()
        var screen = activity.newScreenManager.getScreen(EMainScreenList.CONVERSATION) as ConvScreen
        t.eventually({ screen.view(R.id.conv_sms_counter).isShown }, { it })
        (screen.view(R.id.conv_input) as EditText).text.append("hello")
        assertEquals("5 characters", (screen.view(R.id.conv_sms_counter) as TextView).text.toString())
        activity.onBackPressed()

        // Dee, an XMPP user outside the app, wrote Cal 60 messages, then invited Cal to her private room
        val cal = t.xmppAccount("cal31")
        XmppRosterApi.get(cal.sdkXmppAccount!!).addRosterItem("dee31@example.com", "Dee", emptyList())
        val dee = XmppAccountApi.get(t.phone).createAccount(XmppAccountSettings("dee31", "example.com", "pw")).apply { enable() }
        t.flush()
        val room = "den31@conference.example.com"
        XmppMultiUserChatApi.get(dee).apply { joinRoom(room, "Den", false); invite(room, cal.userAtDomain, "") }
        (0 until 60).forEach { XmppChatApi.get(dee).sendMessage(cal.userAtDomain, "m$it") }
        XmppChatApi.get(dee).sendMessage(cal.userAtDomain, "xmpp:$room?join;name=Den")
        t.flush()

        // the newest 50 or so are listed; scrolling up to the top lists the older ones
        screen = open("Dee")
        val list = screen.view(R.id.conv_message_list) as RecyclerView
        assertTrue(t.eventually({ screen.messageCount() }, { it >= 50 }) < 61)
        assertFalse(screen.view(R.id.conv_participants).isShown || screen.view(R.id.conv_sms_counter).isShown)
        rows(list, 300)
        list.scrollBy(0, 3000)
        list.scrollBy(0, -100_000)
        t.eventually({ screen.messageCount() }, { it == 61 })

        // the invitation, naming Dee, has Join open the private room, marked private
        val invite = row(list, screen.adapter.items.indexOfFirst { it.roomInviteJid != null })
        assertEquals("Dee invited you to the chat room Den.", invite.text(R.id.im_item_description))
        invite.findViewById<View>(R.id.im_item_join_button).performClick()
        t.eventually({ screen.presenter.chatRoom?.chatKey?.toString() }, { it == room })
        t.eventually({ screen.view(R.id.conv_private_room_icon).isShown }, { it })

        // "@D" offers Dee; choosing her puts the mention in, which the sent message shows as a link
        val input = screen.view(R.id.conv_input) as EditText
        input.text.append("hi @D")
        val mentions = screen.view(R.id.conv_mentions) as RecyclerView
        assertTrue(mentions.isShown)
        rows(mentions).single { it.text(android.R.id.text1) == "Dee" }.performClick()
        assertEquals("hi @Dee ", input.text.toString())
        assertFalse(mentions.isShown)
        screen.view(R.id.conv_send).performClick()
        val sent = t.eventually({ rows(list).firstNotNullOfOrNull { row -> row.findViewById<TextView>(R.id.im_item_text)?.takeIf { it.text.startsWith("hi @Dee") } } })!!
        val link = (sent.text as Spanned).let { text -> text.getSpans(0, text.length, ClickableSpan::class.java).single().let { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) } }
        assertEquals("@Dee", link)

        // a group chat with Dee, listed under its title, names her on its participants line
        val group = BriaGraph.chatRoomApi.createGroupChat(listOf(BuddyKeyUtils.getNewBuddyKey(cal.type, cal.userAtDomain, "dee31@example.com")))
        t.flush()
        val chat = (group.blockingGet() as ChatRoomApiImpl.StartNewGroupChatResult.Success).chatRoom
        XmppMultiUserChatApi.get(dee).joinRoom(chat.chatKey.toString(), "", false)
        activity.onBackPressed()
        screen = open("Group chat")
        t.eventually({ screen.view(R.id.conv_participants).takeIf { it.isShown }?.let { (it as TextView).text.toString() } }, { it?.contains("Dee") == true })
        assertFalse(screen.view(R.id.conv_private_room_icon).isShown)
    }
}
