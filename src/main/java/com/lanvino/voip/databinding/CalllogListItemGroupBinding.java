/*
 * Holds typed references to the views of one calllog_list_item_group row. inflate inflates the
 * layout and hands the root to bind. bind looks up eight child views by id, stops at the first one
 * not found, and builds the binding only when all of them are present. The root must be a
 * CardView, and it is both getRoot and calllogListItemGroupCard. Compared with the push-to-talk
 * row, it adds the call account text and the record indicator.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.calllog.callloglist.CallTypeIconsView;

/**
 * Binding for calllog_list_item_group, one SIP call log group row. The root card is
 * calllogListItemGroupCard.
 */
public final class CalllogListItemGroupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The only field whose id uses the content prefix rather than the group prefix. bind looks it up
   * first.
   */
  @NonNull
  public final TextView calllogListItemContentCallAccount;

  @NonNull
  public final ImageView calllogListItemGroupCallButton;

  @NonNull
  public final TextView calllogListItemGroupCallInfo;

  @NonNull
  public final CallTypeIconsView calllogListItemGroupCallTypeIcons;

  /**
   * The same object as rootView. bind fills it from the cast root rather than finding it by id.
   */
  @NonNull
  public final CardView calllogListItemGroupCard;

  @NonNull
  public final ImageView calllogListItemGroupContactPhotoCircle;

  @NonNull
  public final ImageView calllogListItemGroupContactPresence;

  @NonNull
  public final TextView calllogListItemGroupDisplayName;

  @NonNull
  public final TextView calllogListItemGroupRecordIndicator;

  /**
   * Private, so every instance comes from bind with each view already checked to be non-null.
   */
  private CalllogListItemGroupBinding(@NonNull CardView rootView,
      @NonNull TextView calllogListItemContentCallAccount,
      @NonNull ImageView calllogListItemGroupCallButton,
      @NonNull TextView calllogListItemGroupCallInfo,
      @NonNull CallTypeIconsView calllogListItemGroupCallTypeIcons,
      @NonNull CardView calllogListItemGroupCard,
      @NonNull ImageView calllogListItemGroupContactPhotoCircle,
      @NonNull ImageView calllogListItemGroupContactPresence,
      @NonNull TextView calllogListItemGroupDisplayName,
      @NonNull TextView calllogListItemGroupRecordIndicator) {
    this.rootView = rootView;
    this.calllogListItemContentCallAccount = calllogListItemContentCallAccount;
    this.calllogListItemGroupCallButton = calllogListItemGroupCallButton;
    this.calllogListItemGroupCallInfo = calllogListItemGroupCallInfo;
    this.calllogListItemGroupCallTypeIcons = calllogListItemGroupCallTypeIcons;
    this.calllogListItemGroupCard = calllogListItemGroupCard;
    this.calllogListItemGroupContactPhotoCircle = calllogListItemGroupContactPhotoCircle;
    this.calllogListItemGroupContactPresence = calllogListItemGroupContactPresence;
    this.calllogListItemGroupDisplayName = calllogListItemGroupDisplayName;
    this.calllogListItemGroupRecordIndicator = calllogListItemGroupRecordIndicator;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CalllogListItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a row with no parent. The root then takes no layout parameters from a parent
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalllogListItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters, with attach set to false. The root is added
    // below when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.calllog_list_item_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static CalllogListItemGroupBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to that view's id, which skips
    // the constructor and reaches the exception. For example, if the record indicator is absent,
    // the first seven lookups succeed and the message names
    // calllog_list_item_group_record_indicator.
    missingId: {
      id = R.id.calllog_list_item_content_call_account;
      TextView calllogListItemContentCallAccount = rootView.findViewById(id);
      if (calllogListItemContentCallAccount == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_call_button;
      ImageView calllogListItemGroupCallButton = rootView.findViewById(id);
      if (calllogListItemGroupCallButton == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_call_info;
      TextView calllogListItemGroupCallInfo = rootView.findViewById(id);
      if (calllogListItemGroupCallInfo == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_call_type_icons;
      // The result is cast to CallTypeIconsView on assignment, so a view of another class at this
      // id throws ClassCastException rather than the missing-view error.
      CallTypeIconsView calllogListItemGroupCallTypeIcons = rootView.findViewById(id);
      if (calllogListItemGroupCallTypeIcons == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_contact_photo_circle;
      ImageView calllogListItemGroupContactPhotoCircle = rootView.findViewById(id);
      if (calllogListItemGroupContactPhotoCircle == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_contact_presence;
      ImageView calllogListItemGroupContactPresence = rootView.findViewById(id);
      if (calllogListItemGroupContactPresence == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_display_name;
      TextView calllogListItemGroupDisplayName = rootView.findViewById(id);
      if (calllogListItemGroupDisplayName == null) {
        break missingId;
      }

      id = R.id.calllog_list_item_group_record_indicator;
      TextView calllogListItemGroupRecordIndicator = rootView.findViewById(id);
      if (calllogListItemGroupRecordIndicator == null) {
        break missingId;
      }

      // The cast root is passed twice, as rootView and as calllogListItemGroupCard. A root that is
      // not a CardView throws ClassCastException.
      return new CalllogListItemGroupBinding((CardView) rootView,
          calllogListItemContentCallAccount, calllogListItemGroupCallButton,
          calllogListItemGroupCallInfo, calllogListItemGroupCallTypeIcons, (CardView) rootView,
          calllogListItemGroupContactPhotoCircle, calllogListItemGroupContactPresence,
          calllogListItemGroupDisplayName, calllogListItemGroupRecordIndicator);
    }
    // getResourceName gives the full package:id/entry name of the missing id, which the message
    // appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
