/*
 * Turns the call log groups into RecyclerView rows, with one row layout and holder for
 * push-to-talk groups and another for SIP call groups. The type returned by getItemViewType
 * chooses the binding and holder in onCreateViewHolder. onBindViewHolder then casts the item by
 * the holder's class, so the two must agree. Every holder gets the same click handlers and context
 * menu listener given to the adapter.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.databinding.CallLogListItemPttGroupBinding
import com.lanvino.voip.databinding.CalllogListItemGroupBinding
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.PttGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.SipGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem

/** The call log rows: SIP call groups and push-to-talk groups. */
class CallLogListAdapter(
    private val accounts: IAccounts,
    private val settings: Settings,
    private val sipClicks: SipGroupViewHolder.ClickHandler,
    private val pttClicks: PttGroupViewHolder.ClickHandler,
    private val menuListener: ExtendedOnCreateContextMenuListener,
) : RecyclerView.Adapter<CallLogViewHolder<*>>() {

    /**
     * Replaced whole, never patched. Changes made to an item in place, such as opening or
     * selecting a group, are not seen here; the caller must notify the row itself.
     */
    var groups: List<GroupItem> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            // Rebinds every row, because the list carries no information about which rows changed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = groups.size

    /**
     * Any item that is not a PttGroupItem is treated as SIP; for example, a SipGroupItem gives 0.
     */
    override fun getItemViewType(position: Int) = if (groups[position] is PttGroupItem) PTT else SIP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder<*> {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == PTT) {
            val binding = CallLogListItemPttGroupBinding.inflate(inflater, parent, false)
            PttGroupViewHolder(binding.root, binding, pttClicks, null, menuListener)
        } else {
            val binding = CalllogListItemGroupBinding.inflate(inflater, parent, false)
            SipGroupViewHolder(binding.root, binding, accounts, settings, sipClicks, null, menuListener)
        }
    }

    /**
     * The casts rely on getItemViewType having given this holder's type to this position. A holder
     * of any other class binds nothing.
     */
    override fun onBindViewHolder(holder: CallLogViewHolder<*>, position: Int) {
        when (holder) {
            is SipGroupViewHolder -> holder.bind(groups[position] as SipGroupItem)
            is PttGroupViewHolder -> holder.bind(groups[position] as PttGroupItem)
        }
    }

    /**
     * These values only tell the two view types apart.
     */
    private companion object {
        const val SIP = 0
        const val PTT = 1
    }
}
