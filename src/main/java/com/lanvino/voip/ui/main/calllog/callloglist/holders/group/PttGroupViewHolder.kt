/*
 * Binds one collapsible PTT call-log group row from a PttGroupItem. bind sets the card colour,
 * name, call-type icons, date, avatar, presence badge and call-button visibility, then attaches
 * listeners that pass the row's adapter position to the optional ClickHandler, context-menu
 * listener and OnViewHolderBind. Each of these three collaborators is null-checked, so any of them
 * can be left out. Collapsed rows show the per-call icons and the elapsed date; expanded rows hide
 * both. The holder keeps no per-item state between binds, so each view must be set on every call
 * for a recycled row to show the current item.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.group

import android.graphics.Color
import android.view.View

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.databinding.CallLogListItemPttGroupBinding
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem

class PttGroupViewHolder(
    itemView: View,
    private val binding: CallLogListItemPttGroupBinding,
    private val clickHandler: ClickHandler?,
    private val binder: OnViewHolderBind?,
    private val menuListener: ExtendedOnCreateContextMenuListener?,
) : CallLogViewHolder<PttGroupItem>(itemView) {

    /**
     * Runs on every bind, including rebinds of a recycled holder. The listener lambdas read
     * adapterPosition when they fire rather than when they are set, so a click reports the row's
     * current position even after rows above it have moved.
     */
    override fun bind(model: PttGroupItem) {
        // Tag the call button with its PTT drawable.
        binding.calllogListItemGroupCallButton.setTag(R.drawable.ic_ptt_call_button_24)

        // Get/set group background colors, set call state icons, set display name, call info.
        binding.calllogListItemGroupCard
            .setCardBackgroundColor(if (model.isSelected) brandColor else Color.WHITE)
        binding.calllogListItemGroupDisplayName.text = model.name
        // The icons follow model.items in order, one per call, so a group of three calls shows
        // three icons.
        binding.calllogListItemGroupCallTypeIcons.let {
            if (!model.isExpanded) {
                it.setVisible(true)
                it.setCallTypeIcons(model.items.map { item -> item.callTypeIconResId })
            }
            else {
                it.setVisible(false)
            }
        }
        binding.calllogListItemGroupCallInfo.apply {
            text = model.relativeElapsedDate
            // INVISIBLE, unlike GONE, keeps the date's space in the layout while the row is
            // expanded.
            visibility = if (model.isExpanded) View.INVISIBLE else View.VISIBLE
        }

        // Get/set group main contact photo & status presence.
        binding.calllogListItemGroupContactPhotoCircle.also {
            // A matched contact takes precedence over the session-type icons. The tag records
            // which image was chosen: the avatar value or the drawable id.
            if (model.contact.matched() != null) {
                it.loadAvatar(model.contact.avatar)
                it.tag = model.contact.avatar
            }
            else if(model.session == PttSessionType.ONE_TO_MANY) {
                it.setImageResource(R.drawable.ic_ptt_call_history_channel)
                it.tag = R.drawable.ic_ptt_call_history_channel
            }
            else if(model.session == PttSessionType.ONE_TO_ONE) {
                it.setImageResource(R.drawable.ic_ptt_call_history_1_1)
                it.tag = R.drawable.ic_ptt_call_history_1_1
            }
        }
        binding.calllogListItemGroupContactPresence.also {
            val buddy = model.buddy
            // With no buddy, the badge is hidden and its drawable is cleared with resource 0, so a
            // recycled row does not keep another entry's presence icon.
            if (buddy == null) {
                it.visibility = View.INVISIBLE
                it.setImageResource(0)
            } else {
                it.visibility = View.VISIBLE
                it.setImageResource(buddy.presence.status.iconResourceId)
            }
        }

        // Call button visibility.
        binding.calllogListItemGroupCallButton
            .setVisible(model.isCallButtonVisible)

        // Set context menu listener.
        binding.calllogListItemGroupCard.setOnCreateContextMenuListener { menu, _, _ ->
            menuListener?.onCreateContextMenu(menu, adapterPosition)
        }

        // Set call log group item click listener.
        binding.calllogListItemGroupCard.onClick {
            clickHandler?.onPttGroupClicked(adapterPosition)
        }

        // Contact button click listener.
        binding.calllogListItemGroupContactPhotoCircle.onClick {
            clickHandler?.onPttContactButtonClicked(adapterPosition)
        }

        // Call button click listener.
        binding.calllogListItemGroupCallButton.onClick {
            clickHandler?.onPttCallButtonClicked(adapterPosition)
        }

        // Notify binder that this one was bound.
        binder?.onPttGroupBinded(adapterPosition)
    }

    //region --ClickHandler--
    interface ClickHandler {
        /**
         * The empty default bodies let an implementer override only the clicks it handles.
         */
        fun onPttGroupClicked(position: Int) {}
        fun onPttContactButtonClicked(position: Int) {}
        fun onPttCallButtonClicked(position: Int) {}
    }
    //endregion --ClickHandler--

    //region --OnViewHolderBind--
    interface OnViewHolderBind{
        /**
         * This has no default, so every implementer must handle it; it fires once per bind call,
         * including rebinds of the same position.
         */
        fun onPttGroupBinded(position: Int)
    }
    //endregion --OnViewHolderBind--
}
