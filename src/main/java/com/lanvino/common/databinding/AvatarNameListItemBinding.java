/*
 * Binds an avatar_name_list_item row. inflate builds the tree, and bind finds seven required child
 * views by ID plus the avatar area, casts the root to ConstraintLayout and passes all of them to
 * the private constructor. The avatar area is exposed as an AvatarAndPresenceIconBinding built
 * from the view found at avatar_container, so its own children are reached through that object
 * rather than through fields here.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class AvatarNameListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding rather than a plain View, built by passing the avatar_container view to
   * AvatarAndPresenceIconBinding.bind.
   */
  @NonNull
  public final AvatarAndPresenceIconBinding avatarContainer;

  @NonNull
  public final TextView convListItemDate;

  @NonNull
  public final TextView convListItemMentioned;

  @NonNull
  public final TextView convListItemUnreadMessages;

  @NonNull
  public final TextView listItemDescription;

  @NonNull
  public final View listItemDivider;

  @NonNull
  public final View listItemEndMargin;

  @NonNull
  public final TextView listItemTitle;

  private AvatarNameListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AvatarAndPresenceIconBinding avatarContainer, @NonNull TextView convListItemDate,
      @NonNull TextView convListItemMentioned, @NonNull TextView convListItemUnreadMessages,
      @NonNull TextView listItemDescription, @NonNull View listItemDivider,
      @NonNull View listItemEndMargin, @NonNull TextView listItemTitle) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.convListItemDate = convListItemDate;
    this.convListItemMentioned = convListItemMentioned;
    this.convListItemUnreadMessages = convListItemUnreadMessages;
    this.listItemDescription = listItemDescription;
    this.listItemDivider = listItemDivider;
    this.listItemEndMargin = listItemEndMargin;
    this.listItemTitle = listItemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarNameListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach disabled and adds the root itself afterwards, so bind gets the row root,
   * not parent. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static AvatarNameListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.avatar_name_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The avatar lookup and its nested bind run before any other ID is checked. The remaining IDs
   * are checked in the order shown, and id keeps the one that failed. For example, if
   * list_item_divider is absent, four TextView lookups pass and id stops at list_item_divider.
   */
  @NonNull
  public static AvatarNameListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.avatar_container;
      View avatarContainer = rootView.findViewById(id);
      if (avatarContainer == null) {
        break missingId;
      }
      // Reached only after avatar_container was found, so the nested bind never receives null from
      // here. Any exception it throws is not caught by this method and skips the missingId path.
      AvatarAndPresenceIconBinding binding_avatarContainer = AvatarAndPresenceIconBinding.bind(avatarContainer);

      id = R.id.conv_list_item_date;
      TextView convListItemDate = rootView.findViewById(id);
      if (convListItemDate == null) {
        break missingId;
      }

      id = R.id.conv_list_item_mentioned;
      TextView convListItemMentioned = rootView.findViewById(id);
      if (convListItemMentioned == null) {
        break missingId;
      }

      id = R.id.conv_list_item_unread_messages;
      TextView convListItemUnreadMessages = rootView.findViewById(id);
      if (convListItemUnreadMessages == null) {
        break missingId;
      }

      id = R.id.list_item_description;
      TextView listItemDescription = rootView.findViewById(id);
      if (listItemDescription == null) {
        break missingId;
      }

      id = R.id.list_item_divider;
      View listItemDivider = rootView.findViewById(id);
      if (listItemDivider == null) {
        break missingId;
      }

      id = R.id.list_item_end_margin;
      View listItemEndMargin = rootView.findViewById(id);
      if (listItemEndMargin == null) {
        break missingId;
      }

      id = R.id.list_item_title;
      TextView listItemTitle = rootView.findViewById(id);
      if (listItemTitle == null) {
        break missingId;
      }

      // Throws ClassCastException here, after all lookups succeed, if the root is not a
      // ConstraintLayout.
      return new AvatarNameListItemBinding((ConstraintLayout) rootView, binding_avatarContainer,
          convListItemDate, convListItemMentioned, convListItemUnreadMessages, listItemDescription,
          listItemDivider, listItemEndMargin, listItemTitle);
    }
    // Only a null findViewById result reaches this point; the ID last stored in id becomes the
    // resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
