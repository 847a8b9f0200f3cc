package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvPresenter

/**
 * A screen of one chat room (or group chat), opened with the room's bundle ([bundle]), which its ConvPresenter reads as
 * the conversation screen's does. The screens of the coordinator are made anew from a bundle, so up and back return to
 * the screen above with this room.
 */
abstract class ChatRoomScreen<B : ViewBinding> : AbstractScreen<ConvPresenter, B>() {

    override fun getPresenterClass() = ConvPresenter::class.java

    /** Shows [room] as the presenter holds it now. */
    protected abstract fun show(room: ChatRoom)

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        if (data != null) presenter.initConversation(data)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        presenter.chatRoom?.let(::show)
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            ConvPresenter.Events.CONVERSATION_UPDATED -> presenter.chatRoom?.let(::show)
            ConvPresenter.Events.SHOW_TOAST, ConvPresenter.Events.ON_IM_ERROR -> when (val data = event.data) {
                is Int -> toastLong(data)
                null -> {}
                else -> toastLong(data.toString())
            }
            ConvPresenter.Events.GO_UP -> up()
            else -> {}
        }
    }

    override fun onUpNavigationClicked(view: View) = up()

    override fun onBackPressed(fromOnBackPressed: Boolean): Boolean {
        if (!super.onBackPressed(fromOnBackPressed)) up()
        return true
    }

    protected fun up() = coordinator.flow(presenter.chatRoom?.let(::bundle)).goUp()

    /** The buddies of the room's account not in the room yet, to pick from; those picked are added to it. */
    protected fun addMembers() {
        val inRoom = presenter.participantList.map { Participant(it).remoteAddress.lowercase() }
        val buddies = presenter.buddies.allBuddies.filterIsInstance<XmppBuddy>()
            .filter { it.key.accountIdentifier == presenter.account?.identifier && it.key.jid.rawValue.lowercase() !in inRoom }
        val picked = BooleanArray(buddies.size)
        AlertDialog.Builder(activity).setTitle(R.string.tRoomDetailsAddMembers)
            .setMultiChoiceItems(buddies.map { it.formattedNames.nameForDisplay }.toTypedArray(), picked) { _, which, on -> picked[which] = on }
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.addParticipants(buddies.filterIndexed { i, _ -> picked[i] }) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** The bundle that opens [room]: in the conversation screen or in one of these. */
        fun bundle(room: ChatRoom) = Bundle().apply { putLong(ConvPresenter.KEY_CHAT_ROOM_ID, room.id) }
    }
}
