package com.lanvino.voip.ui.main.im

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * One conversation: its messages (marked read as they scroll into view), the text input with its draft and typing
 * state, and the send button. The screen is opened with a launch bundle that ConvPresenter.initConversation reads.
 */
class ConvScreen : AbstractScreen<ConvPresenter, ViewBinding>(), ConvAdapter.IInstantMessageListAdapterCallback {

    /** Payload of SELECT_CONVERSATION_IN_LIST: the conversation to show as selected in the list, or none. */
    class SelectConversation(val conversation: Conversation?)

    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var typing: TextView
    lateinit var adapter: ConvAdapter
        private set

    override fun getPresenterClass() = ConvPresenter::class.java

    override fun getTitle(): String = presenter.getTitle()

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
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = markVisibleRead()
        })
        root.findViewById<Button>(R.id.conv_send).onClick {
            if (presenter.sendMessage(input.text.toString())) input.text.clear()
        }
        input.setOnFocusChangeListener { _, focused -> presenter.sendTypingNotification(focused && input.text.isNotEmpty()) }
        if (data != null) presenter.initConversation(data)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        // The provider emits its own list, which it goes on changing: the adapter gets a copy taken on the provider's thread
        mStartStopDisposables.add(presenter.dataProvider.sourceOfMessages().map { it.toList() }.observeOn(AndroidSchedulers.mainThread()).subscribe {
            adapter.items = it
            list.post { markVisibleRead() }
        })
        mStartStopDisposables.add(presenter.isTypingVisible.observeOn(AndroidSchedulers.mainThread()).subscribe { typing.isVisible = it })
        // lists the conversation it holds; one not parsed yet is listed once the presenter hands it over
        if (presenter.dataProvider.hasConversation) presenter.dataProvider.reloadConversationMessages()
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.setLastUnsentMessage(input.text)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    private fun markVisibleRead() {
        val manager = list.layoutManager as LinearLayoutManager
        val first = manager.findFirstVisibleItemPosition()
        if (first >= 0) presenter.dataProvider.setVisibleMessages(first, manager.findLastVisibleItemPosition())
    }

    /** Sends the files (paths or content uris) as the presenter's file jobs do. */
    fun sendFiles(paths: List<String>) = presenter.sendFiles(paths.mapNotNull { FileInfo.from(it) })

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            ConvPresenter.Events.SET_INPUT_TEXT -> input.text = event.data as Editable? ?: Editable.Factory.getInstance().newEditable("")
            ConvPresenter.Events.SHOW_TOAST, ConvPresenter.Events.ON_IM_ERROR -> when (val data = event.data) {
                is Int -> Toast.makeText(activity, data, Toast.LENGTH_LONG).show()
                null -> {}
                else -> Toast.makeText(activity, data.toString(), Toast.LENGTH_LONG).show()
            }
            ConvPresenter.Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD -> toClipboard(event.data.toString())
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> toClipboard(presenter.dataProvider.getSelectedMessagesAsString().text)
            ConvPresenter.Events.CLEAR_SELECTION -> {
                presenter.dataProvider.clearSelection()
                adapter.selectable = false
            }
            ConvPresenter.Events.CLOSE_SEARCH_VIEW -> adapter.filter = ""
            ConvPresenter.Events.TITLE_UPDATED, ConvPresenter.Events.CONVERSATION_UPDATED, ConvPresenter.Events.UPDATE_ACTION_BAR -> updateTitle()
            ConvPresenter.Events.CHAT_STATE_CHANGED -> presenter.recalculateCanSendMessage()
            ConvPresenter.Events.GO_UP -> coordinator.flow().goUp()
            ConvPresenter.Events.START_CONVERSATION, ConvPresenter.Events.FORWARD_MESSAGES -> presenter.initConversation(event.data as Bundle)
            is ConvPresenter.TypedEvent.GoToChatRoom -> presenter.initConversation(Bundle().apply {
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
        presenter.dataProvider.filterData(query)
    }

    override fun onItemClicked(item: MessageListItemData) {
        adapter.selectable = true
        presenter.dataProvider.toggleSelection(item.id)
        if (presenter.dataProvider.selectedMessagesCount == 0) adapter.selectable = false
    }

    override fun onImageClicked(item: MessageListItemData.CpFileShareThumbnail, vm: MessageListItemData.FileShareVm) = item.download()
    override fun resend(item: MessageListItemData) = presenter.resendMessage(item)
    override fun join(item: MessageListItemData) = presenter.joinRoom(item.roomInviteJid.orEmpty())
    override fun open(item: MessageListItemData) {}
    override fun goTo(item: MessageListItemData) {
        search("")
        list.post { presenter.dataProvider.getMessagePosition(item.id)?.let { list.scrollToPosition(it) } }
    }
    override fun buddyClicked(buddy: XmppBuddy) = presenter.userWantsToChatWith(buddy.key.jid.rawValue)
    override fun accept(ftInfo: MessageListItemData) = presenter.acceptIncomingFileClicked(ftInfo)
    override fun reject(ftInfo: MessageListItemData) = presenter.rejectFileTransfer(ftInfo)
    override fun retry(ftInfo: MessageListItemData) = presenter.retryFileTransfer(ftInfo)
}
