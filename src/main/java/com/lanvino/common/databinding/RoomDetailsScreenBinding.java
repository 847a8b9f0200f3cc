/*
 * Gives typed access to every view of the room details screen layout, so callers can read and
 * update them without repeated id lookups. Control runs from either inflate overload, through the
 * three-argument inflate, into bind, which finds each required view by id and only then calls the
 * private constructor to store them in final fields. If any lookup fails, bind stops at the first
 * missing id and throws a NullPointerException naming it, so no half-filled instance is ever
 * built. The view with id toolbar_left is not stored as a plain view; it is wrapped in its own
 * ToolbarLeftBinding.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

/**
 * Holds one final reference per looked-up view plus the root. Instances are immutable once built,
 * and each view field is known to be non-null because bind checks it before construction.
 */
public final class RoomDetailsScreenBinding implements ViewBinding {
  /**
   * The layout root, kept private and handed out through getRoot as required by the ViewBinding
   * interface.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout roomDetailsAddMembersContainer;

  @NonNull
  public final ImageView roomDetailsAddMembersIcon;

  @NonNull
  public final TextView roomDetailsAddMembersText;

  /**
   * The two cards appear to group the room details, with one for room info and one for room
   * actions; both are plain references here and carry no behaviour of their own.
   */
  @NonNull
  public final CardView roomDetailsChatRoomActions;

  @NonNull
  public final CardView roomDetailsChatRoomInfo;

  @NonNull
  public final Button roomDetailsEdit;

  @NonNull
  public final LinearLayout roomDetailsLeaveRoomContainer;

  @NonNull
  public final ImageView roomDetailsLeaveRoomIcon;

  @NonNull
  public final TextView roomDetailsLeaveRoomText;

  @NonNull
  public final LinearLayout roomDetailsMembersContainer;

  @NonNull
  public final ImageView roomDetailsMembersIcon;

  @NonNull
  public final TextView roomDetailsMembersText;

  @NonNull
  public final LinearLayout roomDetailsNotificationsContainer;

  @NonNull
  public final ImageView roomDetailsNotificationsIcon;

  @NonNull
  public final TextView roomDetailsNotificationsText;

  /**
   * Kept apart from roomDetailsNotificationsText, so a caller can change the shown notification
   * value without touching the label next to it.
   */
  @NonNull
  public final TextView roomDetailsNotificationsValue;

  @NonNull
  public final TextView roomDetailsRoomCreationInfo;

  @NonNull
  public final TextView roomDetailsRoomDescriptionLabel;

  @NonNull
  public final TextView roomDetailsRoomDescriptionValue;

  @NonNull
  public final TextView roomDetailsRoomName;

  @NonNull
  public final TextView roomDetailsRoomOwner;

  @NonNull
  public final TextView roomDetailsRoomOwnerInfo;

  /**
   * An ImageView rather than a TextView, so callers treat it as a visual element, not as text to
   * fill.
   */
  @NonNull
  public final ImageView roomDetailsRoomSeparator;

  @NonNull
  public final TextView roomDetailsRoomTopicLabel;

  @NonNull
  public final TextView roomDetailsRoomTopicValue;

  /**
   * The FrameLayout that holds the toolbar. The toolbar's inner views are reached through
   * toolbarLeft, not through this field.
   */
  @NonNull
  public final FrameLayout roomDetailsToolbarContainer;

  /**
   * A nested binding, not a View: the toolbar's own child views are reached through this object's
   * fields and its getRoot.
   */
  @NonNull
  public final ToolbarLeftBinding toolbarLeft;

  /**
   * Private, so bind is the only way to create an instance, and every argument has already passed
   * its null check there.
   */
  private RoomDetailsScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout roomDetailsAddMembersContainer,
      @NonNull ImageView roomDetailsAddMembersIcon, @NonNull TextView roomDetailsAddMembersText,
      @NonNull CardView roomDetailsChatRoomActions, @NonNull CardView roomDetailsChatRoomInfo,
      @NonNull Button roomDetailsEdit, @NonNull LinearLayout roomDetailsLeaveRoomContainer,
      @NonNull ImageView roomDetailsLeaveRoomIcon, @NonNull TextView roomDetailsLeaveRoomText,
      @NonNull LinearLayout roomDetailsMembersContainer, @NonNull ImageView roomDetailsMembersIcon,
      @NonNull TextView roomDetailsMembersText,
      @NonNull LinearLayout roomDetailsNotificationsContainer,
      @NonNull ImageView roomDetailsNotificationsIcon,
      @NonNull TextView roomDetailsNotificationsText,
      @NonNull TextView roomDetailsNotificationsValue,
      @NonNull TextView roomDetailsRoomCreationInfo,
      @NonNull TextView roomDetailsRoomDescriptionLabel,
      @NonNull TextView roomDetailsRoomDescriptionValue, @NonNull TextView roomDetailsRoomName,
      @NonNull TextView roomDetailsRoomOwner, @NonNull TextView roomDetailsRoomOwnerInfo,
      @NonNull ImageView roomDetailsRoomSeparator, @NonNull TextView roomDetailsRoomTopicLabel,
      @NonNull TextView roomDetailsRoomTopicValue,
      @NonNull FrameLayout roomDetailsToolbarContainer, @NonNull ToolbarLeftBinding toolbarLeft) {
    this.rootView = rootView;
    this.roomDetailsAddMembersContainer = roomDetailsAddMembersContainer;
    this.roomDetailsAddMembersIcon = roomDetailsAddMembersIcon;
    this.roomDetailsAddMembersText = roomDetailsAddMembersText;
    this.roomDetailsChatRoomActions = roomDetailsChatRoomActions;
    this.roomDetailsChatRoomInfo = roomDetailsChatRoomInfo;
    this.roomDetailsEdit = roomDetailsEdit;
    this.roomDetailsLeaveRoomContainer = roomDetailsLeaveRoomContainer;
    this.roomDetailsLeaveRoomIcon = roomDetailsLeaveRoomIcon;
    this.roomDetailsLeaveRoomText = roomDetailsLeaveRoomText;
    this.roomDetailsMembersContainer = roomDetailsMembersContainer;
    this.roomDetailsMembersIcon = roomDetailsMembersIcon;
    this.roomDetailsMembersText = roomDetailsMembersText;
    this.roomDetailsNotificationsContainer = roomDetailsNotificationsContainer;
    this.roomDetailsNotificationsIcon = roomDetailsNotificationsIcon;
    this.roomDetailsNotificationsText = roomDetailsNotificationsText;
    this.roomDetailsNotificationsValue = roomDetailsNotificationsValue;
    this.roomDetailsRoomCreationInfo = roomDetailsRoomCreationInfo;
    this.roomDetailsRoomDescriptionLabel = roomDetailsRoomDescriptionLabel;
    this.roomDetailsRoomDescriptionValue = roomDetailsRoomDescriptionValue;
    this.roomDetailsRoomName = roomDetailsRoomName;
    this.roomDetailsRoomOwner = roomDetailsRoomOwner;
    this.roomDetailsRoomOwnerInfo = roomDetailsRoomOwnerInfo;
    this.roomDetailsRoomSeparator = roomDetailsRoomSeparator;
    this.roomDetailsRoomTopicLabel = roomDetailsRoomTopicLabel;
    this.roomDetailsRoomTopicValue = roomDetailsRoomTopicValue;
    this.roomDetailsToolbarContainer = roomDetailsToolbarContainer;
    this.toolbarLeft = toolbarLeft;
  }

  /**
   * Returns the same view that was passed to bind; after inflate it is the layout's own root,
   * never the parent given to inflate.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static RoomDetailsScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is dereferenced when attachToParent is true, so a caller passing true must also
   * pass a parent; passing false with a parent only lends its layout parameters.
   */
  @NonNull
  public static RoomDetailsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot fixed at false makes LayoutInflater return the layout's own root
    // rather than the parent, which is the view bind needs; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.room_details_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding the inflated root directly means inflate and bind follow the same lookup and failure
    // rules.
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout. Because findViewById searches the whole
   * subtree, a required view may sit at any depth under rootView.
   */
  @NonNull
  public static RoomDetailsScreenBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first required view that is missing.
    int id;
    // The successful return sits inside the labeled block, so the two lines after the block run
    // only when a lookup has failed, with id still holding the failing resource id.
    missingId: {
      // Lookups run in this fixed order and the first miss wins. For example, if both the members
      // icon and the topic value are missing, the exception names room_details_members_icon,
      // because it is checked earlier.
      id = R.id.room_details_add_members_container;
      LinearLayout roomDetailsAddMembersContainer = rootView.findViewById(id);
      if (roomDetailsAddMembersContainer == null) {
        break missingId;
      }

      id = R.id.room_details_add_members_icon;
      ImageView roomDetailsAddMembersIcon = rootView.findViewById(id);
      if (roomDetailsAddMembersIcon == null) {
        break missingId;
      }

      id = R.id.room_details_add_members_text;
      TextView roomDetailsAddMembersText = rootView.findViewById(id);
      if (roomDetailsAddMembersText == null) {
        break missingId;
      }

      id = R.id.room_details_chat_room_actions;
      CardView roomDetailsChatRoomActions = rootView.findViewById(id);
      if (roomDetailsChatRoomActions == null) {
        break missingId;
      }

      id = R.id.room_details_chat_room_info;
      CardView roomDetailsChatRoomInfo = rootView.findViewById(id);
      if (roomDetailsChatRoomInfo == null) {
        break missingId;
      }

      id = R.id.room_details_edit;
      Button roomDetailsEdit = rootView.findViewById(id);
      if (roomDetailsEdit == null) {
        break missingId;
      }

      id = R.id.room_details_leave_room_container;
      LinearLayout roomDetailsLeaveRoomContainer = rootView.findViewById(id);
      if (roomDetailsLeaveRoomContainer == null) {
        break missingId;
      }

      id = R.id.room_details_leave_room_icon;
      ImageView roomDetailsLeaveRoomIcon = rootView.findViewById(id);
      if (roomDetailsLeaveRoomIcon == null) {
        break missingId;
      }

      id = R.id.room_details_leave_room_text;
      TextView roomDetailsLeaveRoomText = rootView.findViewById(id);
      if (roomDetailsLeaveRoomText == null) {
        break missingId;
      }

      id = R.id.room_details_members_container;
      LinearLayout roomDetailsMembersContainer = rootView.findViewById(id);
      if (roomDetailsMembersContainer == null) {
        break missingId;
      }

      id = R.id.room_details_members_icon;
      ImageView roomDetailsMembersIcon = rootView.findViewById(id);
      if (roomDetailsMembersIcon == null) {
        break missingId;
      }

      id = R.id.room_details_members_text;
      TextView roomDetailsMembersText = rootView.findViewById(id);
      if (roomDetailsMembersText == null) {
        break missingId;
      }

      id = R.id.room_details_notifications_container;
      LinearLayout roomDetailsNotificationsContainer = rootView.findViewById(id);
      if (roomDetailsNotificationsContainer == null) {
        break missingId;
      }

      id = R.id.room_details_notifications_icon;
      ImageView roomDetailsNotificationsIcon = rootView.findViewById(id);
      if (roomDetailsNotificationsIcon == null) {
        break missingId;
      }

      id = R.id.room_details_notifications_text;
      TextView roomDetailsNotificationsText = rootView.findViewById(id);
      if (roomDetailsNotificationsText == null) {
        break missingId;
      }

      id = R.id.room_details_notifications_value;
      TextView roomDetailsNotificationsValue = rootView.findViewById(id);
      if (roomDetailsNotificationsValue == null) {
        break missingId;
      }

      id = R.id.room_details_room_creation_info;
      TextView roomDetailsRoomCreationInfo = rootView.findViewById(id);
      if (roomDetailsRoomCreationInfo == null) {
        break missingId;
      }

      id = R.id.room_details_room_description_label;
      TextView roomDetailsRoomDescriptionLabel = rootView.findViewById(id);
      if (roomDetailsRoomDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.room_details_room_description_value;
      TextView roomDetailsRoomDescriptionValue = rootView.findViewById(id);
      if (roomDetailsRoomDescriptionValue == null) {
        break missingId;
      }

      id = R.id.room_details_room_name;
      TextView roomDetailsRoomName = rootView.findViewById(id);
      if (roomDetailsRoomName == null) {
        break missingId;
      }

      id = R.id.room_details_room_owner;
      TextView roomDetailsRoomOwner = rootView.findViewById(id);
      if (roomDetailsRoomOwner == null) {
        break missingId;
      }

      id = R.id.room_details_room_owner_info;
      TextView roomDetailsRoomOwnerInfo = rootView.findViewById(id);
      if (roomDetailsRoomOwnerInfo == null) {
        break missingId;
      }

      id = R.id.room_details_room_separator;
      ImageView roomDetailsRoomSeparator = rootView.findViewById(id);
      if (roomDetailsRoomSeparator == null) {
        break missingId;
      }

      id = R.id.room_details_room_topic_label;
      TextView roomDetailsRoomTopicLabel = rootView.findViewById(id);
      if (roomDetailsRoomTopicLabel == null) {
        break missingId;
      }

      id = R.id.room_details_room_topic_value;
      TextView roomDetailsRoomTopicValue = rootView.findViewById(id);
      if (roomDetailsRoomTopicValue == null) {
        break missingId;
      }

      id = R.id.room_details_toolbar_container;
      FrameLayout roomDetailsToolbarContainer = rootView.findViewById(id);
      if (roomDetailsToolbarContainer == null) {
        break missingId;
      }

      // Looked up as a plain View because only its id matters here; the typed views inside it come
      // from ToolbarLeftBinding instead.
      id = R.id.toolbar_left;
      View toolbarLeft = rootView.findViewById(id);
      if (toolbarLeft == null) {
        break missingId;
      }
      // Binding the toolbar after every other lookup has succeeded means the nested binding is
      // built only when the outer views are all present.
      ToolbarLeftBinding binding_toolbarLeft = ToolbarLeftBinding.bind(toolbarLeft);

      // The cast requires rootView itself to be a ConstraintLayout. Any other root type makes this
      // line throw ClassCastException, even though every lookup before it succeeded.
      return new RoomDetailsScreenBinding((ConstraintLayout) rootView,
          roomDetailsAddMembersContainer, roomDetailsAddMembersIcon, roomDetailsAddMembersText,
          roomDetailsChatRoomActions, roomDetailsChatRoomInfo, roomDetailsEdit,
          roomDetailsLeaveRoomContainer, roomDetailsLeaveRoomIcon, roomDetailsLeaveRoomText,
          roomDetailsMembersContainer, roomDetailsMembersIcon, roomDetailsMembersText,
          roomDetailsNotificationsContainer, roomDetailsNotificationsIcon,
          roomDetailsNotificationsText, roomDetailsNotificationsValue, roomDetailsRoomCreationInfo,
          roomDetailsRoomDescriptionLabel, roomDetailsRoomDescriptionValue, roomDetailsRoomName,
          roomDetailsRoomOwner, roomDetailsRoomOwnerInfo, roomDetailsRoomSeparator,
          roomDetailsRoomTopicLabel, roomDetailsRoomTopicValue, roomDetailsToolbarContainer,
          binding_toolbarLeft);
    }
    // getResourceName turns the numeric id into its readable name, in the package:type/entry form,
    // so the message shows which layout id was absent rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException with the resource name appended, so a
    // caller catching failures from bind or inflate must expect this exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
