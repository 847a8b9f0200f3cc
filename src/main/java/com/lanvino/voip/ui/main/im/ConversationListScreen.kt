/*
 * Lists every conversation the IM data holds and opens the one tapped. The presenter's rows
 * Flowable reads imData again whenever trackAll emits and builds one Row per conversation on the
 * io scheduler. From onStart, the screen swaps each new list into its adapter. Each row carries
 * its own opening bundle, so the screen needs nothing more from the presenter to navigate. Before
 * going to a conversation, the screen writes the CONVERSATION constant's shared parent, so up from
 * that conversation lands back on this list.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.shared.AvatarNameViewHolder
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

/** The conversations (ImData.getAllConversationsForPeopleTab), the SMS ones and the chat rooms, newest first, listed again on every change. */
class ConversationListPresenter : AbstractPresenter() {
    /** A conversation's row: who, the last message, how many messages are unread, and the bundle that opens it. */
    class Row(val title: String, val lastMessage: String, val unread: Int, val bundle: Bundle)

    /**
     * A getter, so BriaGraph.imData is read again on every use rather than held from construction.
     */
    private val imData get() = BriaGraph.imData

    /**
     * Each emission of trackAll only triggers a rebuild; its value is dropped. The three sources
     * are read afresh, concatenated and sorted by lastModified descending, so conversations
     * modified at 100, 300 and 200 come out as 300, 200, 100.
     */
    val rows: Flowable<List<Row>>
        get() = imData.trackAll().observeOn(Schedulers.io()).map {
            (imData.getAllConversationsForPeopleTab() + imData.allSmsConversationsByModTime.map { Conversation.OneOnOne(it) } + rooms())
                .sortedByDescending { it.lastModified }.map(::row)
        }

    /** The chat rooms (not conferences' rooms), while chat rooms are enabled. */
    private fun rooms(): List<Conversation> = if (!BriaGraph.chatRooms.areEnabledStateFlow.value) emptyList()
        else imData.chatRepo.getAllRooms().filter { it.kind == ChatRoom.Kind.ChatRoom }.map { Conversation.ChatRoom(it) }

    /**
     * Maps both conversation kinds to the same Row shape, with two queries per row (last message
     * and unread count) on each rebuild.
     */
    private fun row(conversation: Conversation): Row = when (conversation) {
        is Conversation.OneOnOne -> conversation.entity.let {
            // A missing last message gives an empty text; the bundle carries only the conversation
            // id under KEY_CONVERSATION_ID.
            Row(ParticipantsSet(it.participants).participantsString, imData.getLastMessageForConversation(it.id)?.message.orEmpty(),
                imData.getNumberOfUnreadMessagesForConversation(it.id), Bundle().apply { putLong(ConvPresenter.KEY_CONVERSATION_ID, it.id) })
        }
        is Conversation.ChatRoom -> conversation.entity.let {
            // Only rooms of kind ChatRoom show their own name, with null becoming empty; any other
            // kind is titled with the tGroupChat string. The preview is the text of the single
            // message read at offset 0.
            Row(if (it.kind == ChatRoom.Kind.ChatRoom) it.name.orEmpty() else getString(R.string.tGroupChat),
                imData.chatRepo.getNMessageWithOffsetForChat(it.id, 0, 1).firstOrNull()?.text.orEmpty(),
                imData.chatRepo.getNumberOfUnreadMessagesForChat(it.id), ChatRoomScreen.bundle(it))
        }
    }
}

/** The list of conversations (EMainScreenList.CONVERSATION_LIST): a row opens its conversation, which goes up to here. */
class ConversationListScreen : AbstractScreen<ConversationListPresenter, ViewBinding>() {
    private val adapter = Adapter()

    override fun getPresenterClass() = ConversationListPresenter::class.java

    override fun getTitle(): String = getString(R.string.tNavigationMessages)

    private val list: RecyclerView get() = layout.findViewById(R.id.list_screen_list)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding =
        inflater.inflate(R.layout.list_screen, null).let { ViewBinding { it } }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // Every emission replaces the whole list and redraws all rows, with no diffing.
        presenter.rows.subscribeOnStart(mStartStopDisposables) {
            adapter.rows = it
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    private fun open(row: ConversationListPresenter.Row) {
        // The parent lives on the enum constant and is shared with every other opener of
        // CONVERSATION, so it is set right before each goTo.
        EMainScreenList.CONVERSATION.parent = EMainScreenList.CONVERSATION_LIST
        coordinator.flow(row.bundle).goTo(EMainScreenList.CONVERSATION)
    }

    private inner class Adapter : RecyclerView.Adapter<AvatarNameViewHolder>() {
        var rows = listOf<ConversationListPresenter.Row>()

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AvatarNameViewHolder(inflateForRecycler(parent, R.layout.avatar_name_list_item))

        override fun onBindViewHolder(holder: AvatarNameViewHolder, position: Int) {
            val row = rows[position]
            holder.applyTitle(row.title)
            holder.applyPresenceIcon(null)
            holder.itemView.findViewById<TextView>(R.id.list_item_description).text = row.lastMessage
            // Zero or fewer unread shows nothing; 3 shows "3".
            holder.itemView.findViewById<TextView>(R.id.conv_list_item_unread_messages).text = if (row.unread > 0) "${row.unread}" else ""
            // The listener is set on each bind, so a recycled holder opens the row bound now, not
            // the one it showed before.
            holder.itemView.onClick { open(row) }
        }
    }
}
