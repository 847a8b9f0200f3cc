package com.lanvino.voip.ui.main.calllog.callloglist

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.PttGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.SipGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.CallLogContact
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The call history: calls and push-to-talk sessions, newest first, grouped by party, each group with its call types,
 * account and a call button. A click opens or closes a group and selects it; its contact button opens the party's
 * contact; the call button calls back or starts the push-to-talk session again; its context menu deletes it; the
 * toolbar deletes all. Showing the history marks its missed calls read.
 */
class CallLogListScreen : AbstractKotlinScreen<CallLogListPresenter, ViewBinding>(),
    SipGroupViewHolder.ClickHandler, PttGroupViewHolder.ClickHandler, ExtendedOnCreateContextMenuListener {

    private val adapter by lazy { CallLogListAdapter(BriaGraph.accounts, BriaGraph.settings, this, this, this) }

    override fun getPresenterClass() = CallLogListPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCallLogTitle)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val root = inflater.inflate(R.layout.call_log_list_screen, null)
        root.findViewById<RecyclerView>(R.id.call_log_list).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = adapter
        }
        return ViewBinding { root }
    }

    /** The presenter fires no events to this screen. */
    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.groups.collectOnStart { adapter.groups = it }
        presenter.markAllRead()
    }

    override fun getMenuId() = R.menu.call_log_list_menu

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId != R.id.call_log_list_delete_all) return super.onMenuItemClick(item)
        presenter.deleteAll()
        return true
    }

    override fun onCreateContextMenu(menu: ContextMenu, position: Int) {
        val group = adapter.groups.getOrNull(position) ?: return
        menu.add(R.string.tCallLogDelete).setOnMenuItemClickListener {
            presenter.delete(group)
            true
        }
    }

    override fun onGroupClicked(position: Int) = openOrClose(position)

    override fun onPttGroupClicked(position: Int) = openOrClose(position)

    override fun onCallButtonClicked(position: Int) {
        (adapter.groups.getOrNull(position) as? SipGroupItem)?.let { presenter.callBack(it) }
    }

    override fun onContactButtonClicked(position: Int) {
        (adapter.groups.getOrNull(position) as? SipGroupItem)?.let {
            openContact(it.contact, it.buddy, it.getName(BriaGraph.settings, BriaGraph.accounts), it.numberForContacts)
        }
    }

    override fun onPttContactButtonClicked(position: Int) {
        // a channel session has no party to show
        (adapter.groups.getOrNull(position) as? PttGroupItem)?.takeIf { it.session != PttSessionType.ONE_TO_MANY }
            ?.let { openContact(it.contact, it.buddy, it.name, it.items.first().entity.sipUriOrChannel.substringAfter(':')) }
    }

    override fun onPttCallButtonClicked(position: Int) {
        (adapter.groups.getOrNull(position) as? PttGroupItem)?.let { presenter.startPttSession(it) }
    }

    /** The party's address-book contact; else, for a buddy, its conversation; else the actions on the number. */
    private fun openContact(contact: CallLogContact, buddy: Buddy?, name: String, number: String) {
        val (screen, bundle) = contact.matched()?.let { EMainScreenList.CONTACT_DISPLAY to ContactDisplayScreen.bundleForAndroidContact(it) }
            ?: buddy?.let { EMainScreenList.CONVERSATION to ChatInitializer.bundleFor(it) }
            ?: (EMainScreenList.CONTACT_DISPLAY to ContactDisplayScreen.bundleForNumbers(name, listOf(number)))
        screen.parent = descriptor
        coordinator.flow(bundle).goTo(screen)
    }

    /** The clicked group opens or closes and becomes the selected one. */
    private fun openOrClose(position: Int) {
        val clicked = adapter.groups.getOrNull(position) ?: return
        adapter.groups.forEachIndexed { i, group ->
            val selected = group === clicked
            if (selected) group.isExpanded = !group.isExpanded
            if (selected || group.isSelected) {
                group.isSelected = selected
                adapter.notifyItemChanged(i)
            }
        }
    }
}
