/*
 * Gives each conversation list item a row kind, inflates the matching IMViewHolder for that kind,
 * and binds it using its neighbouring items and the data provider's chat room. getItemViewType
 * picks the kind, onCreateViewHolder turns the kind into a holder and layout, and onBindViewHolder
 * branches on the holder's class, so every kind and its holder class must stay paired. Assigning
 * items redraws every row. filter, selectable and readReceiptsEnabled are read only at bind time,
 * so a change to them reaches a row only when that row is next bound.
 */
package com.lanvino.voip.ui.main.im

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import filenamehelper.getExtension
import snapandsend.itsAnImage

/**
 * The rows of a conversation: each item of the data provider's list gets the holder of its kind. While [selectable],
 * a tap toggles a row's selection; a long tap starts it. With a [filter], every message shows as a search hit.
 */
class ConvAdapter(
    private val dataProvider: InstantMessageDataProvider,
    private val callback: IInstantMessageListAdapterCallback,
) : RecyclerView.Adapter<IMViewHolder>() {

    /** Where a row stands in a run of messages from the same sender. */
    enum class VerticalStackPosition { First, Middle, Last }

    /**
     * The screen implements this, and one object fills every handler role, which is why callback
     * is passed twice to several holder constructors.
     */
    interface IInstantMessageListAdapterCallback : IMViewHolder.ResendHandler, IMViewHolder.JoinRoomHandler,
        IMViewHolder.OpenFileHandler, IMViewHolder.MessageSelectedHandler, IMViewHolder.BuddyClickHandler,
        IMViewHolder.FileTransferHandler {
        fun onItemClicked(item: MessageListItemData)
        fun onImageClicked(item: MessageListItemData.CpFileShareThumbnail, vm: MessageListItemData.FileShareVm)
    }

    /**
     * Each assignment replaces the whole list and redraws all rows through notifyDataSetChanged,
     * with no per-item diffing.
     */
    var items: List<MessageListItemData> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * When not blank, every ordinary message binds as a FILTERED row, while headers, unread bars
     * and dividers keep their own kind. Changing the filter does not by itself redraw rows.
     */
    var filter = ""
    /**
     * When false, a plain tap on a row does nothing and only a long tap selects. The flag is also
     * passed to the thumbnail and media holders at bind.
     */
    var selectable = false
    var readReceiptsEnabled = true

    override fun getItemCount() = items.size

    /**
     * The checks run top to bottom, so their order sets the priority: layout rows first, then the
     * search filter, which overrides every message kind, then the file-share subclasses, then the
     * msgType tests. E.g. an outgoing text while filter is "hi" becomes FILTERED, not
     * OUTGOING_TEXT.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is MessageListItemData.GroupChatHeader -> HEADER
            item is MessageListItemData.UnreadMessagesBar -> UNREAD
            item is MessageListItemData.DateDivider || item is MessageListItemData.NoMoreMessagesDivider -> DIVIDER
            filter.isNotBlank() -> FILTERED
            item is MessageListItemData.CpFileShareThumbnail -> THUMBNAIL
            item is MessageListItemData.CpFileShareMessage -> FILE_SHARE
            item.msgType == 3 -> INFO
            item.isRoomInvite -> ROOM_INVITE
            item.msgType == 15 || item.msgType == 16 -> CONFERENCE
            // A transfer counts as outgoing when it is flagged outgoing or its status is at or
            // above OUTGOING_FT_WAITING. An image file extension adds 1, giving 10 incoming file,
            // 11 incoming image, 12 outgoing file and 13 outgoing image, which is why the two base
            // kinds are two apart.
            item.isTransfer -> (if (item.isOutgoing || item.status >= ImStatusData.OUTGOING_FT_WAITING) OUTGOING_FILE else INCOMING_FILE) +
                    (if (itsAnImage(item.fileName.getExtension())) 1 else 0)
            item.isOutgoing -> OUTGOING_TEXT
            else -> INCOMING_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IMViewHolder {
        // The view is inflated against the parent for its layout params but not attached, as
        // RecyclerView requires.
        fun view(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return when (viewType) {
            HEADER -> IMViewHolder.LocalMessage.GroupChatHeader(view(R.layout.im_item_local))
            UNREAD -> IMViewHolder.LocalMessage.UnreadBar(view(R.layout.im_item_unread_bar))
            DIVIDER -> IMViewHolder.LocalMessage.DateTimeDivider(view(R.layout.im_item_date_divider))
            INFO -> IMViewHolder.LocalMessage.InfoText(view(R.layout.im_item_local))
            FILTERED -> IMViewHolder.FilteredMessage(view(R.layout.im_item_filtered), callback, callback)
            THUMBNAIL -> IMViewHolder.CpFileShareThumbnailViewHolder(view(R.layout.im_message_item_thumbnail))
            FILE_SHARE -> IMViewHolder.CpFileShareViewHolder(view(R.layout.im_item_file))
            ROOM_INVITE -> IMViewHolder.Invite.Room(view(R.layout.im_item_invite), callback, callback)
            CONFERENCE -> IMViewHolder.Invite.Conference(view(R.layout.im_item_invite), callback)
            INCOMING_FILE -> IMViewHolder.Media.IncomingFile(view(R.layout.im_item_file), callback, callback)
            INCOMING_FILE + 1 -> IMViewHolder.Media.IncomingImage(view(R.layout.im_item_file), callback, callback)
            OUTGOING_FILE -> IMViewHolder.Media.OutgoingFile(view(R.layout.im_item_file), callback, callback)
            OUTGOING_FILE + 1 -> IMViewHolder.Media.OutgoingImage(view(R.layout.im_item_file), callback, callback)
            // INCOMING_TEXT has no branch of its own: this kind and any unmatched kind fall to the
            // incoming text holder below.
            OUTGOING_TEXT -> IMViewHolder.Text.Outgoing(view(R.layout.im_item_text), callback)
            else -> IMViewHolder.Text.Incoming(view(R.layout.im_item_text))
        }
    }

    override fun onBindViewHolder(holder: IMViewHolder, position: Int) {
        val item = items[position]
        val isLast = position == items.lastIndex
        // getOrNull gives null at either end of the list instead of an index error, and a null
        // neighbour starts or ends a run of messages from the same sender.
        val prev = items.getOrNull(position - 1)
        val next = items.getOrNull(position + 1)
        val room = dataProvider.chatRoom
        // A null room makes both comparisons false, so the conversation is not treated as a room.
        // Otherwise, either room type makes mentions get room handling and lets incoming rows show
        // the sender's name.
        val isChatRoom = room?.type == ChatType.CHAT_ROOM.typeId || room?.type == ChatType.PCR_GROUPCHAT.typeId
        // The casts in the branches rely on getItemViewType having sent only that item class to
        // that holder class. The specific Invite and file-share holders are tested before the
        // general Media and Text ones.
        when (holder) {
            is IMViewHolder.LocalMessage.GroupChatHeader -> {}
            is IMViewHolder.LocalMessage.UnreadBar -> holder.bind(item as MessageListItemData.UnreadMessagesBar)
            is IMViewHolder.LocalMessage.DateTimeDivider -> holder.bind(item)
            is IMViewHolder.LocalMessage.InfoText -> holder.setText(item.rawText)
            is IMViewHolder.FilteredMessage -> holder.setView(item, dataProvider, callback, colorizer(holder), filter)
            is IMViewHolder.CpFileShareThumbnailViewHolder -> holder.bind(item as MessageListItemData.CpFileShareThumbnail, callback,
                stackPosition(prev, item, next), selectable, isLast, readReceiptsEnabled)
            is IMViewHolder.CpFileShareViewHolder -> holder.bind(item as MessageListItemData.CpFileShareMessage, isLast, readReceiptsEnabled)
            is IMViewHolder.Media -> holder.update(item, callback, selectable, isLast, readReceiptsEnabled)
            is IMViewHolder.Invite.Room -> holder.bind(item, isLast, readReceiptsEnabled)
            is IMViewHolder.Invite.Conference ->
                holder.bind(item, item.buddyName, isLast, readReceiptsEnabled, callback, BriaGraph.collaborationController)
            is IMViewHolder.Text -> {
                holder.text.text = holder.processMentions(item.getMessage(holder.context), holder.context.getColor(R.color.link_color),
                    isChatRoom, callback, item.isIncoming)
                holder.updateBubbleShape(prev, item, next)
                if (holder is IMViewHolder.Text.Outgoing) holder.updateStatus(item, isLast, readReceiptsEnabled)
                if (holder is IMViewHolder.Text.Incoming) {
                    // The name is shown only in room conversations, and only when the previous
                    // item has a different JID. A null previous item (top of the list) also shows
                    // it.
                    holder.name.isVisible = isChatRoom && !TextUtils.equals(prev?.getJid(), item.getJid())
                    holder.name.text = item.buddyName
                }
            }
        }
        // Listeners are set again on every bind, so they capture the item the holder shows now. A
        // tap acts only while selectable, but a long tap always reaches onItemClicked, which is
        // how selection mode starts.
        holder.setSelection(item.selected)
        if (holder.isSelectable) {
            holder.itemView.onClick { if (selectable) callback.onItemClicked(item) }
            holder.itemView.onLongClick { callback.onItemClicked(item) }
        }
    }

    private fun colorizer(holder: IMViewHolder) = SearchQueryColorizer(holder.context.getColor(R.color.im_selection_overlay))

    /**
     * Requires a non-null neighbour whose msgType is 0, with the same direction and the same JID.
     * TextUtils.equals counts two null JIDs as equal.
     */
    private fun sameSender(a: MessageListItemData?, b: MessageListItemData) =
        a != null && a.msgType == 0 && a.isOutgoing == b.isOutgoing && TextUtils.equals(a.getJid(), b.getJid())

    /**
     * A row is First unless its predecessor has the same sender, then Last unless its follower
     * does too, else Middle. E.g. three incoming messages from one JID give First, Middle, Last,
     * and a lone message gives First, never Last.
     */
    private fun stackPosition(prev: MessageListItemData?, item: MessageListItemData, next: MessageListItemData?) = when {
        !sameSender(prev, item) -> VerticalStackPosition.First
        !sameSender(next, item) -> VerticalStackPosition.Last
        else -> VerticalStackPosition.Middle
    }

    /**
     * View-type ids. 11 and 13 are used by the image variants INCOMING_FILE + 1 and OUTGOING_FILE
     * + 1, so a new kind must not take them.
     */
    private companion object {
        const val HEADER = 0
        const val UNREAD = 1
        const val DIVIDER = 2
        const val INFO = 3
        const val FILTERED = 4
        const val THUMBNAIL = 5
        const val FILE_SHARE = 6
        const val ROOM_INVITE = 7
        const val CONFERENCE = 8
        const val INCOMING_FILE = 10
        const val OUTGOING_FILE = 12
        const val OUTGOING_TEXT = 14
        const val INCOMING_TEXT = 15
    }
}
