/*
 * Binds one collapsible SIP call-log group row from a SipGroupItem. bind resolves the display name
 * through the model using settings and accounts, and swaps the text of two info lines between the
 * expanded and collapsed states. It then picks a voicemail or contact avatar and sets the
 * presence, recording and call-button indicators. Last, it attaches listeners that pass the
 * adapter position to the optional ClickHandler, context-menu listener and OnViewHolderBind.
 * Collapsed rows show per-call type icons plus number type and date; expanded rows show number
 * info and the account name instead. No per-item state is kept, so every view is set on each call
 * for recycled rows.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.group

import android.graphics.Color
import android.view.View

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.databinding.CalllogListItemGroupBinding
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem

class SipGroupViewHolder(
    itemView: View,
    private val binding: CalllogListItemGroupBinding,
    private val accounts: IAccounts,
    private val settings: Settings,
    private val clickHandler: ClickHandler?,
    private val binder: OnViewHolderBind?,
    private val menuListener: ExtendedOnCreateContextMenuListener?,
) : CallLogViewHolder<SipGroupItem>(itemView) {

    override fun bind(model: SipGroupItem) {
        // Get/set group background colors, set call state icons, set display name, call info.
        binding.calllogListItemGroupCard
            .setCardBackgroundColor(if (model.isSelected) brandColor else Color.WHITE)
        binding.calllogListItemGroupDisplayName.text = model.getName(settings, accounts)
        binding.calllogListItemGroupCallTypeIcons.let {
            if (!model.isExpanded) {
                it.setVisible(true)
                // Each call's callType is mapped through getCallTypeIconResId, giving one icon per
                // item in model.items order.
                it.setCallTypeIcons(model.items.map { item -> getCallTypeIconResId(item.callType) })
            }
            else {
                it.setVisible(false)
            }
        }
        binding.calllogListItemGroupCallInfo.let {
            if (model.isExpanded) {
                it.text = model.getNumberInfo(it.context)
                // Because && binds tighter than ||, the line is hidden for voicemail, or when no
                // contact matched and the part of the name before "@" equals numberForContacts.
                // For example, name "1001@host" with number "1001" hides it, since the number line
                // would only repeat the name.
                it.visibility = if (model.isVoiceMail
                    || model.contact.matched() == null
                    && model.getName(settings, accounts).substringBefore("@") == model.numberForContacts) View.INVISIBLE else View.VISIBLE
            } else {
                // When collapsed, this line shows number type and date, and the number info moves
                // to the account line below.
                it.text = model.getNumberTypeAndDate(it.context)
                it.visibility = View.VISIBLE
            }
        }

        // Get/set group main contact photo & status presence.
        binding.calllogListItemGroupContactPhotoCircle.also {
            if (model.isVoiceMail) {
                // The voicemail icon is loaded through Glide rather than setImageResource. The tag
                // records what was shown: the drawable id or the avatar value.
                it.getGlideSafe()
                    .load(R.drawable.ic_voice_mail)
                    .into(it)
                it.tag = R.drawable.ic_voice_mail
            } else {
                it.loadAvatar(model.contact.avatar)
                it.tag = model.contact.avatar
            }
        }
        binding.calllogListItemGroupContactPresence.also {
            val buddy = model.buddy
            if (buddy == null) {
                // Resource 0 clears the drawable, so a recycled row does not keep an earlier
                // entry's presence icon.
                it.visibility = View.INVISIBLE
                it.setImageResource(0)
            } else {
                it.visibility = View.VISIBLE
                it.setImageResource(buddy.presence.status.iconResourceId)
            }
        }

        // Record indicator.
        binding.calllogListItemGroupRecordIndicator.visibility =
            if (model.hasRecordItem) View.VISIBLE else View.INVISIBLE

        // Call button visibility.
        binding.calllogListItemGroupCallButton.setVisible(
            if (model.isAnonymous) false else model.isCallButtonVisible
        )

        // Account name.
        binding.calllogListItemContentCallAccount.let {
            // When expanded, this line shows the account name. When collapsed, it takes the number
            // info under the same hide rule as the call-info line above.
            if (model.isExpanded) {
                it.text = model.accountName
                it.visibility = View.VISIBLE
            } else {
                it.text = model.getNumberInfo(it.context)
                it.visibility = if (model.isVoiceMail
                    || model.contact.matched() == null
                    && model.getName(settings, accounts).substringBefore("@") == model.numberForContacts) View.INVISIBLE else View.VISIBLE
            }
        }

        // Set context menu listener.
        binding.calllogListItemGroupCard.setOnCreateContextMenuListener { menu, _, _ ->
            menuListener?.onCreateContextMenu(menu, adapterPosition)
        }

        // Set call log group item click listener.
        binding.calllogListItemGroupCard.onClick {
            // adapterPosition is read when the click happens, so the handler receives the row's
            // current position.
            clickHandler?.onGroupClicked(adapterPosition)
        }

        // Contact button click listener.
        binding.calllogListItemGroupContactPhotoCircle.onClick {
            clickHandler?.onContactButtonClicked(adapterPosition)
        }

        // Call button click listener.
        binding.calllogListItemGroupCallButton.onClick {
            clickHandler?.onCallButtonClicked(adapterPosition)
        }

        // Notify binder that this one was bound.
        binder?.onGroupBind(adapterPosition)
    }

    //region --ClickHandler--
    interface ClickHandler {
        /**
         * The empty default bodies let an implementer override only the clicks it handles.
         */
        fun onGroupClicked(position: Int) {}
        fun onContactButtonClicked(position: Int) {}
        fun onCallButtonClicked(position: Int) {}
    }
    //endregion --ClickHandler--

    //region --OnViewHolderBind--
    interface OnViewHolderBind{
        /**
         * This has no default, so every implementer must handle it; it fires once per bind call,
         * including rebinds of the same position.
         */
        fun onGroupBind(position: Int)
    }
    //endregion --OnViewHolderBind--
}
