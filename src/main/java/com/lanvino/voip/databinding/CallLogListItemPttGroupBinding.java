/*
 * Holds typed references to the views of one call_log_list_item_ptt_group row. inflate inflates
 * the layout and passes the root to bind. bind looks up six child views by id in a fixed order,
 * then either builds the binding or throws, naming the first id that was not found. The root
 * itself must be a CardView, and it serves both as getRoot and as calllogListItemGroupCard.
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
 * Binding for call_log_list_item_ptt_group, one push-to-talk call log group row. The root card is
 * calllogListItemGroupCard.
 */
public final class CallLogListItemPttGroupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView calllogListItemGroupCallButton;

  @NonNull
  public final TextView calllogListItemGroupCallInfo;

  @NonNull
  public final CallTypeIconsView calllogListItemGroupCallTypeIcons;

  /**
   * The same object as rootView. bind passes the root twice, so no separate card id is looked up.
   */
  @NonNull
  public final CardView calllogListItemGroupCard;

  @NonNull
  public final ImageView calllogListItemGroupContactPhotoCircle;

  @NonNull
  public final ImageView calllogListItemGroupContactPresence;

  @NonNull
  public final TextView calllogListItemGroupDisplayName;

  /**
   * Takes the views bind has already found. The constructor is private, so bind is the only way to
   * build an instance.
   */
  private CallLogListItemPttGroupBinding(@NonNull CardView rootView,
      @NonNull ImageView calllogListItemGroupCallButton,
      @NonNull TextView calllogListItemGroupCallInfo,
      @NonNull CallTypeIconsView calllogListItemGroupCallTypeIcons,
      @NonNull CardView calllogListItemGroupCard,
      @NonNull ImageView calllogListItemGroupContactPhotoCircle,
      @NonNull ImageView calllogListItemGroupContactPresence,
      @NonNull TextView calllogListItemGroupDisplayName) {
    this.rootView = rootView;
    this.calllogListItemGroupCallButton = calllogListItemGroupCallButton;
    this.calllogListItemGroupCallInfo = calllogListItemGroupCallInfo;
    this.calllogListItemGroupCallTypeIcons = calllogListItemGroupCallTypeIcons;
    this.calllogListItemGroupCard = calllogListItemGroupCard;
    this.calllogListItemGroupContactPhotoCircle = calllogListItemGroupContactPhotoCircle;
    this.calllogListItemGroupContactPresence = calllogListItemGroupContactPresence;
    this.calllogListItemGroupDisplayName = calllogListItemGroupDisplayName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CallLogListItemPttGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallLogListItemPttGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters for the root here. addView follows when
    // attachToParent is set, and a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.call_log_list_item_ptt_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static CallLogListItemPttGroupBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its search, so a break out of this block leaves id on the view that
    // was not found. The six lookups run in the order listed and stop at the first failure.
    missingId: {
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
      // The result is cast to CallTypeIconsView on assignment. A view of another class at this id
      // throws ClassCastException instead of being reported as missing.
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

      // The root, cast to CardView, fills both rootView and calllogListItemGroupCard. A root of
      // another class throws ClassCastException here.
      return new CallLogListItemPttGroupBinding((CardView) rootView,
          calllogListItemGroupCallButton, calllogListItemGroupCallInfo,
          calllogListItemGroupCallTypeIcons, (CardView) rootView,
          calllogListItemGroupContactPhotoCircle, calllogListItemGroupContactPresence,
          calllogListItemGroupDisplayName);
    }
    // Reached only through a break. getResourceName turns the numeric id into its package:id/entry
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
