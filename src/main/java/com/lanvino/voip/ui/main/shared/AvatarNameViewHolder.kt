/*
 * A RecyclerView row holder for avatar_name_list_item. The caller fills it through the apply
 * methods: the avatar image, the title text, and an optional small icon with its description. The
 * title and divider go through the generated binding, while the avatar and presence icon are
 * looked up by id.
 */
package com.lanvino.voip.ui.main.shared

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.databinding.AvatarNameListItemBinding
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.loadAvatar
import com.lanvino.voip.R

/** A row of avatar_name_list_item: avatar with a small icon on it, and a title. */
class AvatarNameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val binding = AvatarNameListItemBinding.bind(itemView)
    private val avatar: ImageView = itemView.findViewById(R.id.avatar_icon)
    private val presenceIcon: ImageView = itemView.findViewById(R.id.presence_icon)

    /**
     * Loads into the avatar ImageView field; this.avatar is needed because the parameter has the
     * same name.
     */
    fun applyAvatar(avatar: Avatar) = this.avatar.loadAvatar(avatar)

    fun applyTitle(title: CharSequence) {
        binding.listItemTitle.text = title
    }

    /** A null [icon] hides the icon. */
    fun applyPresenceIcon(icon: Int?, contentDescription: String? = null) {
        // With a null icon the view is only hidden; the image it last held stays set on it.
        presenceIcon.isVisible = icon != null
        icon?.let { presenceIcon.setImageResource(it) }
        // Set on every call, so omitting the argument clears an earlier description.
        presenceIcon.contentDescription = contentDescription
    }

    /**
     * Only hides the divider; nothing in this class makes it visible again.
     */
    fun hideDividerLine() {
        binding.listItemDivider.isVisible = false
    }
}
