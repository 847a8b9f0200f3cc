/*
 * Runs one conversation screen: it finds its views in a layout inflated by hand, connects the
 * message list to ConvAdapter and the presenter's data provider, and turns the presenter's Rx
 * streams and flows into view state and menu visibility. onCreate builds the views and handlers
 * and, given a bundle, starts the conversation. onStart subscribes the message list, typing
 * indicator, input extras and menu flags into disposables and a scope that end at stop. onStop
 * saves the draft, clears typing and unsubscribes. Presenter events arrive in onPresenterEvent,
 * and the adapter calls back into the handler methods near the end, which mostly forward to the
 * presenter.
 */
package com.lanvino.voip.ui.main.im

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.Editable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.afterChange
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.flow.merge
import java.io.File

/**
 * One conversation: its messages (marked read as they scroll into view, older ones loaded on scrolling to the top), the
 * participants line, the text input with its draft, typing state, SMS character counter and room member mentions, the
 * send button, and the buttons that send a picked file or a photo; its menu acts on the conversation, or on the
 * messages selected by a long press. The screen is opened with a launch bundle that ConvPresenter.initConversation
 * reads.
 */
class ConvScreen : AbstractScreen<ConvPresenter, ViewBinding>(), ConvAdapter.IInstantMessageListAdapterCallback {

    /** Payload of SELECT_CONVERSATION_IN_LIST: the conversation to show as selected in the list, or none. */
    class SelectConversation(val conversation: Conversation?)

    /**
     * These lateinit views are assigned in onCreate and bindInputExtras, and reading any of them
     * before that throws.
     */
    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var typing: TextView
    private lateinit var attach: Button
    private lateinit var camera: Button
    private lateinit var participants: TextView
    private lateinit var privateRoomIcon: View
    private lateinit var smsCounter: TextView
    /**
     * Other code can read the adapter, but only this screen assigns it.
     */
    lateinit var adapter: ConvAdapter
        private set
    // the latest values of the presenter's flows that show menu items
    private var searchVisible = false
    private var deleteConversationVisible = false
    private var copyVisible = false
    private var forwardVisible = false
    private var membersVisible = false
    private var roomSettingsVisible = false

    override fun getPresenterClass() = ConvPresenter::class.java

    override fun getTitle(): String = presenter.getTitle()

    /**
     * There is no generated binding class: the layout is inflated without a parent and wrapped in
     * a ViewBinding whose root is that view, so views are found by id in onCreate.
     */
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = inflater.inflate(R.layout.conv_screen, null)
        return ViewBinding { root }
    }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        val root = binding.root
        list = root.findViewById(R.id.conv_message_list)
        input = root.findViewById(R.id.conv_input)
        typing = root.findViewById(R.id.conv_typing)
        adapter = ConvAdapter(presenter.dataProvider, this)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // Every scroll reports the visible range so messages get marked read. An upward scroll (dy
        // below 0) that can go no further means the top is reached and asks the provider for older
        // messages, which can happen again on each further upward scroll event there.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                markVisibleRead()
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) presenter.dataProvider.loadMoreMessages()
            }
        })
        root.findViewById<Button>(R.id.conv_send).onClick {
            // The input is cleared only when the presenter accepts the message, so refused text
            // stays in the field for editing.
            if (presenter.sendMessage(input.text.toString())) input.text.clear()
        }
        // Losing focus reports not typing. Gaining focus with text already in the field reports
        // typing.
        input.setOnFocusChangeListener { _, focused -> presenter.sendTypingNotification(focused && input.text.isNotEmpty()) }
        bindInputExtras(root)
        // Only a launch bundle starts a conversation here; with null data nothing is initialised
        // at this point.
        if (data != null) presenter.initConversation(data)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // Registers this screen for presenter events, which onStop undoes through unsubscribe.
        presenter.subscribe(this)
        // The provider emits its own list, which it goes on changing: the adapter gets a copy taken on the provider's thread
        mStartStopDisposables.add(presenter.dataProvider.sourceOfMessages().map { it.toList() }.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Assigning items redraws every row. Posting markVisibleRead makes it run after the
            // list has laid out the new items, so the visible positions refer to the new list.
            adapter.items = it
            list.post { markVisibleRead() }
        })
        mStartStopDisposables.add(presenter.isTypingVisible.observeOn(AndroidSchedulers.mainThread()).subscribe { typing.isVisible = it })
        startInputExtras()
        // lists the conversation it holds; one not parsed yet is listed once the presenter hands it over
        if (presenter.dataProvider.hasConversation) presenter.dataProvider.reloadConversationMessages()
        menuFollows(presenter.searchMenuItemVisible.toObservable()) { searchVisible = it }
        menuFollows(presenter.membersMenuItemVisible.toObservable()) { membersVisible = it }
        menuFollows(presenter.roomSetttingsMenuItemVisible.toObservable()) { roomSettingsVisible = it }
        menuFollows(presenter.copySelectedVisibleObservable) { copyVisible = it }
        menuFollows(presenter.forwardSelectedVisibleObservable) { forwardVisible = it }
        // A selection count above zero turns on tap-to-select. Through menuFollows it also
        // rebuilds the menu, which then swaps to the selection items.
        menuFollows(presenter.dataProvider.selectedMessageCountObservable.map { it > 0 }) { adapter.selectable = it }
        // This menu flag is a Kotlin flow, so it is collected in startStopScope rather than added
        // to the Rx disposables.
        presenter.isDeleteConversationMenuItemVisible.collectOnStart(startStopScope) { deleteConversationVisible = it; invalidateMenu() }
    }

    /**
     * Each emission stores the flag before rebuilding the menu, so updateMenuItems reads the new
     * value. The subscription ends with mStartStopDisposables when the screen stops.
     */
    private fun menuFollows(source: Observable<Boolean>, set: (Boolean) -> Unit) =
        source.subscribeOnStart(mStartStopDisposables) { set(it); invalidateMenu() }

    override fun onStop(activityFinishing: Boolean) {
        // The draft is handed over and typing is reported off while the screen is still subscribed
        // to the presenter.
        presenter.setLastUnsentMessage(input.text)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    private fun markVisibleRead() {
        val manager = list.layoutManager as LinearLayoutManager
        val first = manager.findFirstVisibleItemPosition()
        // findFirstVisibleItemPosition returns -1 when there are no rows or no layout yet, and
        // nothing is reported then. Otherwise the first and last visible adapter positions are
        // passed.
        if (first >= 0) presenter.dataProvider.setVisibleMessages(first, manager.findLastVisibleItemPosition())
    }

    /** Sends the files (paths or content uris) as the presenter's file jobs do. */
    fun sendFiles(paths: List<String>) = presenter.sendFiles(paths.mapNotNull { FileInfo.from(it) })

    override fun getMenuId() = R.menu.conv_screen_menu

    /** The conversation's items, or while messages are selected the selection's; each as the presenter shows it. */
    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // The copy and forward flags come from cached stream values, while the selection count and
        // the other flags are read from the presenter on each rebuild, and canCall decides both
        // voice and video. Ids missing from the map count as hidden, so any item in
        // conv_screen_menu not listed here is removed. Ids are collected first and removed
        // afterwards, so removing does not shift the indexes being walked.
        val shown = if (presenter.dataProvider.selectedMessagesCount > 0) mapOf(
            R.id.conv_menu_copy to copyVisible,
            R.id.conv_menu_forward to forwardVisible,
            R.id.conv_menu_delete_selected to presenter.isDeleteSelectedMessagesVisible(),
        ) else mapOf(
            R.id.conv_menu_call to presenter.canCall(),
            R.id.conv_menu_video_call to presenter.canCall(),
            R.id.conv_menu_search to searchVisible,
            R.id.conv_menu_quick_responses to presenter.getQuickResponsesMenuItemVisible(),
            R.id.conv_menu_start_conference to presenter.getStartConferenceMenuItemVisible(),
            R.id.conv_menu_invite_to_conference to presenter.getInviteToCurrentConferenceMenuItemVisible(),
            R.id.conv_menu_view_contact to presenter.canViewContact(),
            R.id.conv_menu_view_buddy to presenter.canViewBuddy(),
            R.id.conv_menu_save_contact to presenter.canSaveContact(),
            R.id.conv_menu_save_buddy to presenter.canSaveBuddy(),
            R.id.conv_menu_add_to_existing to presenter.canAddToExisting(),
            R.id.conv_menu_delete_conversation to deleteConversationVisible,
            R.id.conv_menu_members to membersVisible,
            R.id.conv_menu_room_settings to roomSettingsVisible,
        )
        (0 until menu.size()).map { menu.getItem(it).itemId }.filter { shown[it] != true }.forEach(menu::removeItem)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.conv_menu_call -> presenter.call()
            // For an XMPP buddy, the user picks one of its numbers to video call. chooseNumber
            // returns Unit, which is not null, so the remote-key fallback runs only when the buddy
            // is not an XmppBuddy.
            R.id.conv_menu_video_call -> (presenter.buddyIfAvailable as? XmppBuddy)?.let { chooseNumber(it, presenter::userWantsToVideoCall) }
                ?: presenter.imConversationData?.remoteKey?.let { presenter.userWantsToVideoCall(Participant(it).remoteAddress) }
            // The dialog starts with the current filter text, and OK passes the entered text to
            // search.
            R.id.conv_menu_search -> ask(R.string.tSearch, adapter.filter, ::search)
            // The response is inserted at the cursor. selectionStart is -1 when the field has no
            // selection, and it is raised to 0, which inserts at the start.
            R.id.conv_menu_quick_responses -> BriaGraph.quickResponseHelper.quickResponseItems.map { it.text }.let { texts ->
                pick(R.string.tConvQuickResponses, texts) { input.text.insert(input.selectionStart.coerceAtLeast(0), texts[it]) }
            }
            R.id.conv_menu_start_conference -> presenter.startHostWithParticipantInvite()
            R.id.conv_menu_invite_to_conference -> presenter.inviteParticipantToJoinConf()
            // Both items share this handler: viewContact picks the screen from the bundle's keys,
            // and a null bundle does nothing.
            R.id.conv_menu_view_contact, R.id.conv_menu_view_buddy -> presenter.bundleForContactDisplay?.let(::viewContact)
            R.id.conv_menu_save_contact -> presenter.handleSaveContact()
            R.id.conv_menu_save_buddy -> presenter.handleSaveBuddy()
            // Takes the contact book's current value once (firstOrError) and lists its names, so
            // the picked index maps back to the same contactsList. The subscription sits in the
            // start/stop disposables and is dropped if the screen stops first; errors are logged.
            R.id.conv_menu_add_to_existing -> mStartStopDisposables.add(BriaGraph.androidContactsRepository.contactsFlowable.firstOrError()
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ book ->
                    pick(R.string.tConvAddToExisting, book.contactsList.map { it.nameForDisplay }) { presenter.handleAddToExisting(book.contactsList[it].contactId) }
                }, { Log.fail("ConvScreen", it) }))
            R.id.conv_menu_delete_conversation -> presenter.handleDeleteConversation()
            R.id.conv_menu_copy -> presenter.prepareSelectedMessagesForCopying()
            // An SMS conversation forwards to a typed number. Any other conversation picks one
            // buddy from a list copied from allBuddies, so the picked index still points at the
            // buddy that was shown.
            R.id.conv_menu_forward -> if (presenter.isSmsType) {
                ask(R.string.tConvForwardToNumber, "") { presenter.forwardSelectedSMSMessagesTo(arrayListOf(PhoneNumber(it))) }
            } else BriaGraph.buddies.allBuddies.toList().let { buddies ->
                pick(R.string.tConvForward, buddies.map { it.formattedNames.nameForDisplay }) { presenter.forwardSelectedMessages(listOf(buddies[it])) }
            }
            R.id.conv_menu_delete_selected -> presenter.deleteSelectedMessages()
            R.id.conv_menu_members -> openRoomScreen(EMainScreenList.CHAT_ROOM_MEMBERS)
            R.id.conv_menu_room_settings -> openRoomScreen(EMainScreenList.ROOM_DETAILS)
        }
        // The base result is returned whether or not a branch above handled the item.
        return super.onMenuItemClick(item)
    }

    /** A plain list to pick from; [picked] gets the index picked. */
    private fun pick(title: Int, items: List<CharSequence>, picked: (Int) -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setItems(items.toTypedArray()) { _, which -> picked(which) }.show()
    }

    /** A line of text to enter, [text] at first. */
    private fun ask(title: Int, text: String, entered: (String) -> Unit) {
        val field = EditText(activity).apply { setText(text) }
        AlertDialog.Builder(activity).setTitle(title).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ -> entered(field.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The picked index is applied to the same numbers list the dialog showed.
     */
    private fun chooseNumber(buddy: XmppBuddy, chosen: (String) -> Unit) =
        ChooseNumberOfBuddyPresenter.getNumbers(buddy).let { numbers -> pick(R.string.tConvChooseNumber, numbers) { chosen(numbers[it]) } }

    /** The contact (ContactDisplayScreen) or the buddy (the contacts on the buddies' tab) the conversation is with. */
    private fun viewContact(bundle: Bundle) {
        // The buddy id key means an XMPP buddy, shown on the contacts root; any other bundle opens
        // the contact display screen.
        val target = if (bundle.containsKey("XmppBuddyDisplayPresenter.KEY_BUDDY_ID")) EMainScreenList.CONTACT_ROOT else EMainScreenList.CONTACT_DISPLAY
        // up from the contact leads where the conversation came from
        if (target == EMainScreenList.CONTACT_DISPLAY && descriptor.parent != target) target.parent = descriptor.parent
        coordinator.flow(bundle).goTo(target)
    }

    /** One of the room's screens (its members or settings), which goes up to this one. */
    private fun openRoomScreen(screen: EMainScreenList) = presenter.chatRoom?.let {
        // This sets the enum entry's parent, which every later open of that screen shares. Nothing
        // happens when the presenter has no chat room.
        screen.parent = descriptor
        coordinator.flow(ChatRoomScreen.bundle(it)).goTo(screen)
    }

    /** The device's contact editor with ContactEditPresenter's bundle [b]: a new contact, or the one to edit, given the number or SIP address. */
    private fun editContact(b: Bundle) {
        // For ACTION_EDIT, CONTACT_ID must be present and numeric or this throws. Any other action
        // opens an insert form for a new contact.
        val intent = if (b.getSerializable(ContactEditPresenter.KEY_SCREEN_ACTION) == ContactEditPresenter.ACTION_EDIT)
            Intent(Intent.ACTION_EDIT).setDataAndType(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, b.getString("CONTACT_ID")!!.toLong()),
                ContactsContract.Contacts.CONTENT_ITEM_TYPE)
        else Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
        val number = b.getString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER).orEmpty()
        // getInt reads 0 when the key is absent.
        val phoneType = b.getInt(ContactEditPresenter.KEY_PHONE_TYPE)
        // A phone type of -999 adds the number as a data row with the SipAddress mime type. Any
        // other value adds it as a phone number with that type.
        if (phoneType == -999) intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, arrayListOf(ContentValues().apply {
            put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
            put(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, number)
        }))
        else intent.putExtra(ContactsContract.Intents.Insert.PHONE, number).putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phoneType)
        // The name is added only when the bundle has one.
        b.getString(ContactEditPresenter.KEY_DISPLAY_NAME)?.let { intent.putExtra(ContactsContract.Intents.Insert.NAME, it) }
        activity.startActivity(intent)
    }

    /** Once the user confirms, the address of bundle [b] joins the roster of its XMPP account. */
    private fun addXmppBuddy(b: Bundle) {
        val address = b.getString("KEY_REMOTE_ADDRESS").orEmpty()
        // An unknown or missing account ends here with no dialog, and a missing address reads as
        // an empty string.
        val account = BriaGraph.accounts.getAccount(b.getString("KEY_ACCOUNT_IDENTIFIER")) ?: return
        // OK adds the roster item only if chatApi gives an XMPP SDK for the account, and otherwise
        // does nothing.
        AlertDialog.Builder(activity).setMessage(getString(R.string.tConvAddBuddyConfirm, address))
            .setPositiveButton(android.R.string.ok) { _, _ -> BriaGraph.chatApi.xmppSdk(account)?.roster?.addRosterItem(address, "", emptyList()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The header's participants line and private room icon, the SMS character counter, mentions of room members, and
     * the buttons that pick a file (the system's document picker) and take a photo (the camera app) to send.
     */
    private fun bindInputExtras(root: View) {
        attach = root.findViewById(R.id.conv_attach)
        // Any mime type can be picked, and several documents at once. The result comes back to
        // onActivityResult under PICK_FILES.
        attach.onClick { startOther(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES) }
        camera = root.findViewById(R.id.conv_camera)
        // The presenter supplies the output uri before launch, and the write grant lets the camera
        // app store the photo there. The result returns under TAKE_PHOTO.
        camera.onClick { startOther(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, presenter.getNextUriForCameraActivity())
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), TAKE_PHOTO) }
        participants = root.findViewById(R.id.conv_participants)
        privateRoomIcon = root.findViewById(R.id.conv_private_room_icon)
        smsCounter = root.findViewById(R.id.conv_sms_counter)
        val mentionList = root.findViewById<RecyclerView>(R.id.conv_mentions)
        val mentions = BriaSipGraph.chatRoomMentionsAdapter(activity.getColor(R.color.link_color))
        mentionList.layoutManager = LinearLayoutManager(activity)
        mentionList.adapter = mentions
        // Every text change updates the typing state, the counter (the text's length, e.g. 42 for
        // 42 characters) and the mention suggestions for the current room. The mentions list is
        // shown only when offer has left the adapter with rows.
        input.afterChange {
            presenter.sendTypingNotification(input.hasFocus() && it.isNotEmpty())
            smsCounter.text = getString(R.string.tSmsCharacterCount, it.length)
            mentions.offer(presenter.chatRoom?.id, input)
            mentionList.isVisible = mentions.itemCount > 0
        }
    }

    private fun startInputExtras() {
        presenter.isParticipantsContainerVisible.subscribeOnStart(mStartStopDisposables) { participants.isVisible = it }
        presenter.participantsTextFlowable.subscribeOnStart(mStartStopDisposables) { participants.text = it }
        presenter.privateChatRoomIconIsVisible.subscribeOnStart(mStartStopDisposables) { privateRoomIcon.isVisible = it }
        presenter.getSmsCharacterCounterVisible().subscribeOnStart(mStartStopDisposables) { smsCounter.isVisible = it }
        // Either flow emitting makes both buttons re-read their visibility from presenter getters;
        // the emitted values are not used.
        collectOnStart(merge(presenter.getSnapAndSendVisibleSignalStateFlow(), presenter.canSendMessageFlow), startStopScope) {
            attach.isVisible = presenter.paperClipButtonVisible
            camera.isVisible = presenter.getSnapAndSendVisible()
        }
    }

    /** Starts another app's activity, for a result when [requestCode] is not negative; nothing when no app takes [intent]. */
    private fun startOther(intent: Intent, requestCode: Int = -1) = try {
        // With the default -1, startActivityForResult starts the activity without expecting a
        // result.
        activity.startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
        Log.w(name, "Nothing can handle $intent", e)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            TAKE_PHOTO -> presenter.handlePhotoFromCamera()
            PICK_FILES -> {
                // A multiple selection arrives in clipData, while a single pick may only set data.
                // With neither, the list is empty and nothing is sent.
                val picked = data?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
                val (images, files) = picked.map { FileInfo.ContentUri(it) }.partition { activity.contentResolver.getType(it.uri)?.startsWith("image/") == true }
                if (images.isNotEmpty()) presenter.sendImages(images)
                if (files.isNotEmpty()) presenter.sendFiles(files)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // A null payload clears the field by setting a new empty Editable.
            ConvPresenter.Events.SET_INPUT_TEXT -> input.text = event.data as Editable? ?: Editable.Factory.getInstance().newEditable("")
            // An Int payload is treated as a string resource id, other values are shown as their
            // toString text, and null shows nothing.
            ConvPresenter.Events.SHOW_TOAST, ConvPresenter.Events.ON_IM_ERROR -> when (val data = event.data) {
                is Int -> Toast.makeText(activity, data, Toast.LENGTH_LONG).show()
                null -> {}
                else -> Toast.makeText(activity, data.toString(), Toast.LENGTH_LONG).show()
            }
            ConvPresenter.Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD -> toClipboard(event.data.toString())
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> {
                // The selected messages are copied as one text, then the selection is cleared; the
                // adapter's selectable flag follows the selection count stream.
                toClipboard(presenter.dataProvider.getSelectedMessagesAsString().text)
                presenter.dataProvider.clearSelection()
            }
            ConvPresenter.Events.CLEAR_SELECTION -> {
                presenter.dataProvider.clearSelection()
                // Selection mode is also turned off directly, before the count stream reports
                // zero.
                adapter.selectable = false
            }
            ConvPresenter.Events.CLOSE_SEARCH_VIEW -> adapter.filter = ""
            ConvPresenter.Events.TITLE_UPDATED, ConvPresenter.Events.CONVERSATION_UPDATED, ConvPresenter.Events.UPDATE_ACTION_BAR -> {
                updateTitle()
                invalidateMenu()
            }
            ConvPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER -> chooseNumber(event.data as XmppBuddy, presenter::callXmppNumber)
            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> editContact(event.data as Bundle)
            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> addXmppBuddy(event.data as Bundle)
            ConvPresenter.Events.CHAT_STATE_CHANGED -> presenter.recalculateCanSendMessage()
            ConvPresenter.Events.GO_UP -> coordinator.flow().goUp()
            // Both events restart the presenter's conversation with the bundle carried in the
            // event.
            ConvPresenter.Events.START_CONVERSATION, ConvPresenter.Events.FORWARD_MESSAGES -> presenter.initConversation(event.data as Bundle)
            is ConvPresenter.TypedEvent.GoToChatRoom -> presenter.initConversation(Bundle().apply {
                // The room is opened through a launch bundle holding only its id under
                // KEY_CHAT_ROOM_ID.
                putLong(ConvPresenter.KEY_CHAT_ROOM_ID, (event.type as ConvPresenter.TypedEvent.GoToChatRoom).chatRoom.id)
            })
            else -> {}
        }
    }

    private fun toClipboard(text: String) =
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

    /** Searches this conversation for [query]; an empty one shows every message again. */
    fun search(query: String) {
        adapter.filter = query
        // The filter is set on both the adapter, which changes the row kinds, and the provider,
        // which changes the data.
        presenter.dataProvider.filterData(query)
    }

    override fun onItemClicked(item: MessageListItemData) {
        // Selection mode turns on before the toggle. If the toggle leaves nothing selected, it
        // turns off again, e.g. long-tapping the only selected row brings the count to 0 and ends
        // selection mode.
        adapter.selectable = true
        presenter.dataProvider.toggleSelection(item.id)
        if (presenter.dataProvider.selectedMessagesCount == 0) adapter.selectable = false
    }

    override fun onImageClicked(item: MessageListItemData.CpFileShareThumbnail, vm: MessageListItemData.FileShareVm) {
        // A tapped thumbnail opens the file when it is on the device, and otherwise starts its
        // download.
        if (!show(item)) item.download()
    }
    override fun resend(item: MessageListItemData) = presenter.resendMessage(item)
    override fun join(item: MessageListItemData) = presenter.joinRoom(item.roomInviteJid.orEmpty())
    override fun open(item: MessageListItemData) {
        show(item)
    }

    /** Shows the message's file (received, or sent from this device) in an app that views it; false when it is not here. */
    private fun show(item: MessageListItemData): Boolean {
        // A content uri is used as it is. A file path must name an existing file, which is exposed
        // through FileProvider. A missing file or no file info returns false.
        val uri = when (val file = item.fileInfo) {
            is FileInfo.ContentUri -> file.uri
            is FileInfo.FilePath -> File(file.path).takeIf { it.isFile }
                ?.let { FileProvider.getUriForFile(activity, FileInfo.getFileProviderAuthority(activity), it) }
            null -> null
        } ?: return false
        // If no app can view the file, startOther only logs it, and this still returns true.
        startOther(Intent(Intent.ACTION_VIEW).setDataAndType(uri, activity.contentResolver.getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
    override fun goTo(item: MessageListItemData) {
        // Clearing the search first restores the full list. The position lookup is posted to run
        // later on the main thread, and a null position leaves the list where it is.
        search("")
        list.post { presenter.dataProvider.getMessagePosition(item.id)?.let { list.scrollToPosition(it) } }
    }
    override fun buddyClicked(buddy: XmppBuddy) = presenter.userWantsToChatWith(buddy.key.jid.rawValue)
    override fun accept(ftInfo: MessageListItemData) = presenter.acceptIncomingFileClicked(ftInfo)
    override fun reject(ftInfo: MessageListItemData) = presenter.rejectFileTransfer(ftInfo)
    override fun retry(ftInfo: MessageListItemData) = presenter.retryFileTransfer(ftInfo)

    /**
     * These are the request codes matched in onActivityResult; results for any other code get only
     * the base handling.
     */
    private companion object {
        const val PICK_FILES = 2901
        const val TAKE_PHOTO = 2902
    }
}
