package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.databinding.RoomDetailsScreenBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * A chat room's settings (EMainScreenList.ROOM_DETAILS): its name, topic and owner; its members, counted, open the
 * members' screen; buddies are added where the room takes more; and the room is left.
 */
class RoomDetailsScreen : ChatRoomScreen<RoomDetailsScreenBinding>() {

    override fun getTitle(): String = getString(R.string.tRoomSettings)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = RoomDetailsScreenBinding.inflate(inflater)

    override fun onCreate(data: Bundle?) {
        // the layout's toolbar goes by its binding's id, not the one AbstractScreen looks up
        mToolbar = binding.toolbarLeft.root
        super.onCreate(data)
        binding.roomDetailsMembersContainer.onClick {
            val room = presenter.chatRoom ?: return@onClick
            EMainScreenList.CHAT_ROOM_MEMBERS.parent = descriptor
            coordinator.flow(bundle(room)).goTo(EMainScreenList.CHAT_ROOM_MEMBERS)
        }
        binding.roomDetailsAddMembersContainer.onClick { addMembers() }
        binding.roomDetailsLeaveRoomContainer.onClick {
            presenter.chatRoom?.let(BriaGraph.chatRoomApi::leaveRoom)
            up()
        }
    }

    override fun show(room: ChatRoom) = with(binding) {
        roomDetailsRoomName.text = room.name
        roomDetailsRoomTopicValue.text = room.topic
        roomDetailsRoomTopicLabel.isVisible = !room.topic.isNullOrBlank()
        roomDetailsRoomTopicValue.isVisible = !room.topic.isNullOrBlank()
        roomDetailsRoomOwner.text = getString(R.string.tRoomDetailsOwner, ParticipantsSet(room.owners).participantsString)
        roomDetailsMembersText.text = getString(R.string.tRoomDetailsMembersCount, presenter.participantList.size)
        roomDetailsAddMembersContainer.isVisible = presenter.canAddMoreParticipants()
    }
}
