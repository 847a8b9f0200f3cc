package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.ui.onClick

/**
 * Mentions in a chat room: while the word before the input's cursor begins with "@", the room's members it names are
 * offered (a buddy by its shown name, others by their address's user part); a tap puts "@name " in its place, shown
 * with [presentable] in [spanForeColor].
 */
class ChatRoomMentionsAdapter(
    private val xmppBuddies: XmppBuddies,
    private val presentable: ImListAdapterMentionsHelper,
    private val chatRepo: ChatRepoImpl,
    private val chatRoomApi: ChatRoomApiImpl,
    private val spanForeColor: Int,
) : RecyclerView.Adapter<ChatRoomMentionsAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    private var input: EditText? = null
    private var names = emptyList<String>()

    /** Offers the members of the room [roomId] (none without a room) that the "@" word before [input]'s cursor names. */
    fun offer(roomId: Long?, input: EditText) {
        this.input = input
        val typed = typedMention(input)?.value?.drop(1)
        val room = roomId?.let { chatRepo.getChatRoom(it) }
        names = if (typed == null || room == null) emptyList() else room.members.map(::name).filter { it.startsWith(typed, true) }
        notifyDataSetChanged()
    }

    private fun name(member: String) = xmppBuddies.allBuddies.firstOrNull { it.buddyKey == member }?.formattedNames?.nameForDisplay
        ?: BuddyKeyUtils.getImAdressFromNewBuddyKey(member).orEmpty().substringBefore('@')

    private fun typedMention(input: EditText) = Regex("@[\\w.\\-]*$").find(input.text.subSequence(0, input.selectionEnd.coerceAtLeast(0)))

    private fun choose(name: String) {
        val input = input ?: return
        val typed = typedMention(input) ?: return
        val mention = "@$name "
        val text = input.text.replaceRange(typed.range, mention).toString()
        input.setText(presentable.processMentions(text, spanForeColor, true, {}, false))
        input.setSelection(typed.range.first + mention.length)
    }

    override fun getItemCount() = names.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val name = names[position]
        holder.name.text = name
        holder.name.onClick { choose(name) }
    }
}
