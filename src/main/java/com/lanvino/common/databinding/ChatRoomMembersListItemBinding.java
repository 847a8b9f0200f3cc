/*
 * Binds a chat_room_members_list_item row with a LinearLayout root that is also exposed as
 * chatRoomMembersItem. bind finds the avatar area and passes it to
 * AvatarAndPresenceIconBinding.bind. It then resolves four MaterialButtons, an arrow ImageView,
 * two ConstraintLayout containers and three TextViews by ID before calling the private
 * constructor. inflate builds the tree from the layout and always goes through bind, so a binding
 * exists only when every required view was found.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;
import com.google.android.material.button.MaterialButton;

public final class ChatRoomMembersListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding made from the avatar_container view; that area's children are reached through
   * this object.
   */
  @NonNull
  public final AvatarAndPresenceIconBinding avatarContainer;

  /**
   * Refers to the same LinearLayout as rootView. bind casts the root once for this field and again
   * for the constructor's first argument.
   */
  @NonNull
  public final LinearLayout chatRoomMembersItem;

  /**
   * The four action buttons, the arrow and both containers are each found directly under the root.
   * Binding therefore does not require the buttons to sit inside chatRoomMembersItemMoreContainer.
   */
  @NonNull
  public final MaterialButton chatRoomMembersItemActionCall;

  @NonNull
  public final MaterialButton chatRoomMembersItemActionMessage;

  @NonNull
  public final MaterialButton chatRoomMembersItemActionRemove;

  @NonNull
  public final MaterialButton chatRoomMembersItemActionResendInvitation;

  @NonNull
  public final ImageView chatRoomMembersItemArrow;

  @NonNull
  public final ConstraintLayout chatRoomMembersItemBuddyContainer;

  @NonNull
  public final TextView chatRoomMembersItemInitials;

  @NonNull
  public final ConstraintLayout chatRoomMembersItemMoreContainer;

  @NonNull
  public final TextView listItemDescription;

  @NonNull
  public final TextView listItemTitle;

  private ChatRoomMembersListItemBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarAndPresenceIconBinding avatarContainer,
      @NonNull LinearLayout chatRoomMembersItem,
      @NonNull MaterialButton chatRoomMembersItemActionCall,
      @NonNull MaterialButton chatRoomMembersItemActionMessage,
      @NonNull MaterialButton chatRoomMembersItemActionRemove,
      @NonNull MaterialButton chatRoomMembersItemActionResendInvitation,
      @NonNull ImageView chatRoomMembersItemArrow,
      @NonNull ConstraintLayout chatRoomMembersItemBuddyContainer,
      @NonNull TextView chatRoomMembersItemInitials,
      @NonNull ConstraintLayout chatRoomMembersItemMoreContainer,
      @NonNull TextView listItemDescription, @NonNull TextView listItemTitle) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.chatRoomMembersItem = chatRoomMembersItem;
    this.chatRoomMembersItemActionCall = chatRoomMembersItemActionCall;
    this.chatRoomMembersItemActionMessage = chatRoomMembersItemActionMessage;
    this.chatRoomMembersItemActionRemove = chatRoomMembersItemActionRemove;
    this.chatRoomMembersItemActionResendInvitation = chatRoomMembersItemActionResendInvitation;
    this.chatRoomMembersItemArrow = chatRoomMembersItemArrow;
    this.chatRoomMembersItemBuddyContainer = chatRoomMembersItemBuddyContainer;
    this.chatRoomMembersItemInitials = chatRoomMembersItemInitials;
    this.chatRoomMembersItemMoreContainer = chatRoomMembersItemMoreContainer;
    this.listItemDescription = listItemDescription;
    this.listItemTitle = listItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatRoomMembersListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach disabled and adds the root by hand, so bind gets the row root rather than
   * parent. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ChatRoomMembersListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_room_members_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of steps decides which error a caller sees. A missing avatar_container gives
   * NullPointerException before the root's type is checked. A root that is not a LinearLayout
   * gives ClassCastException at the chatRoomMembersItem cast, before any button is looked up.
   * Later IDs are checked in the order shown: for example, if only chat_room_members_item_initials
   * is missing, six lookups after the cast pass and id stops at that ID.
   */
  @NonNull
  public static ChatRoomMembersListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.avatar_container;
      View avatarContainer = rootView.findViewById(id);
      if (avatarContainer == null) {
        break missingId;
      }
      // Runs before the root cast, so any exception from the nested bind comes first; this method
      // does not catch it.
      AvatarAndPresenceIconBinding binding_avatarContainer = AvatarAndPresenceIconBinding.bind(avatarContainer);

      // No lookup here: the row root itself is the item container. A root that is not a
      // LinearLayout throws ClassCastException at this line instead of reaching the missingId
      // path.
      LinearLayout chatRoomMembersItem = (LinearLayout) rootView;

      id = R.id.chat_room_members_item_action_call;
      MaterialButton chatRoomMembersItemActionCall = rootView.findViewById(id);
      if (chatRoomMembersItemActionCall == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_action_message;
      MaterialButton chatRoomMembersItemActionMessage = rootView.findViewById(id);
      if (chatRoomMembersItemActionMessage == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_action_remove;
      MaterialButton chatRoomMembersItemActionRemove = rootView.findViewById(id);
      if (chatRoomMembersItemActionRemove == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_action_resend_invitation;
      MaterialButton chatRoomMembersItemActionResendInvitation = rootView.findViewById(id);
      if (chatRoomMembersItemActionResendInvitation == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_arrow;
      ImageView chatRoomMembersItemArrow = rootView.findViewById(id);
      if (chatRoomMembersItemArrow == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_buddy_container;
      ConstraintLayout chatRoomMembersItemBuddyContainer = rootView.findViewById(id);
      if (chatRoomMembersItemBuddyContainer == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_initials;
      TextView chatRoomMembersItemInitials = rootView.findViewById(id);
      if (chatRoomMembersItemInitials == null) {
        break missingId;
      }

      id = R.id.chat_room_members_item_more_container;
      ConstraintLayout chatRoomMembersItemMoreContainer = rootView.findViewById(id);
      if (chatRoomMembersItemMoreContainer == null) {
        break missingId;
      }

      id = R.id.list_item_description;
      TextView listItemDescription = rootView.findViewById(id);
      if (listItemDescription == null) {
        break missingId;
      }

      id = R.id.list_item_title;
      TextView listItemTitle = rootView.findViewById(id);
      if (listItemTitle == null) {
        break missingId;
      }

      // This cast repeats the one above on the same object, so it cannot fail at this point.
      return new ChatRoomMembersListItemBinding((LinearLayout) rootView, binding_avatarContainer,
          chatRoomMembersItem, chatRoomMembersItemActionCall, chatRoomMembersItemActionMessage,
          chatRoomMembersItemActionRemove, chatRoomMembersItemActionResendInvitation,
          chatRoomMembersItemArrow, chatRoomMembersItemBuddyContainer, chatRoomMembersItemInitials,
          chatRoomMembersItemMoreContainer, listItemDescription, listItemTitle);
    }
    // Reached only through a break, so id holds the ID of the findViewById call that returned
    // null, and the message shows its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
