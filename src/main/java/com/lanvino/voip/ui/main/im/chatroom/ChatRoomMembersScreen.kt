/*
 * Lists a room's members from the presenter, which the base ChatRoomScreen fills from the opening
 * bundle. show runs on start and on each CONVERSATION_UPDATED event, and rebuilds the whole list
 * and the add button's visibility. Messaging a member builds an XMPP chat bundle from the room's
 * account and that member's address; calling passes the address to the presenter.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.databinding.ChatRoomMembersListItemBinding
import com.lanvino.common.databinding.ChatRoomMembersScreenBinding
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The members of a chat room or group chat (EMainScreenList.CHAT_ROOM_MEMBERS): a member's row opens its buttons to
 * message and call the member; buddies are added where the room takes more.
 */
class ChatRoomMembersScreen : ChatRoomScreen<ChatRoomMembersScreenBinding>() {
    private val adapter = Adapter()

    override fun getTitle(): String = getString(R.string.tRoomDetailsMembers)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ChatRoomMembersScreenBinding.inflate(inflater)

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        binding.chatRoomMembersScreenRecyclerView.adapter = adapter
        binding.chatRoomMembersScreenAddMember.onClick { addMembers() }
    }

    override fun show(room: ChatRoom) {
        // Each participant entry is wrapped anew in a Participant on every show, so the list
        // reflects presenter.participantList at that moment.
        adapter.members = presenter.participantList.map(::Participant)
        adapter.notifyDataSetChanged()
        binding.chatRoomMembersScreenAddMember.isVisible = presenter.canAddMoreParticipants()
    }

    /** The conversation with [member], from the room's account; up from it is the conversations' list. */
    private fun message(member: Participant) {
        // Without an account on the presenter, the tap does nothing.
        val account = presenter.account ?: return
        // The parent is the conversations' list, not this screen, so up from the opened
        // conversation goes to the list rather than back to the members.
        EMainScreenList.CONVERSATION.parent = EMainScreenList.CONVERSATION_LIST
        coordinator.flow(ChatInitializer.bundleFor(account, member.remoteAddress, ChatType.XMPP))
            .goTo(EMainScreenList.CONVERSATION)
    }

    private class Holder(val item: ChatRoomMembersListItemBinding) : RecyclerView.ViewHolder(item.root)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        var members = listOf<Participant>()

        override fun getItemCount() = members.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ChatRoomMembersListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.item) {
            val member = members[position]
            listItemTitle.text = member.name
            listItemDescription.text = member.remoteAddress
            // Collapsed on every bind, so a recycled holder never keeps another member's opened
            // buttons; tapping the buddy container toggles it.
            chatRoomMembersItemMoreContainer.isVisible = false
            chatRoomMembersItemBuddyContainer.onClick { chatRoomMembersItemMoreContainer.isVisible = !chatRoomMembersItemMoreContainer.isVisible }
            chatRoomMembersItemActionMessage.onClick { message(member) }
            // The call goes by the member's remote address alone.
            chatRoomMembersItemActionCall.onClick { presenter.userWantsToAudioCall(member.remoteAddress) }
        }
    }
}
