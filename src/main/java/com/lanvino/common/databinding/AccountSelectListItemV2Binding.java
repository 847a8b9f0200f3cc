/*
 * Wraps one inflated account_select_list_item_v2 row so callers reach its eight child views
 * through typed final fields instead of repeated lookups. The inflate overloads build the view
 * tree from the layout resource and pass the root to bind. bind looks up each required child by
 * ID, casts the root to ConstraintLayout and hands everything to the private constructor. The
 * constructor is private and only bind calls it, so every field is set once and never reassigned.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class AccountSelectListItemV2Binding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accountSelectBadgeInfo;

  @NonNull
  public final View accountSelectListItemDivider;

  @NonNull
  public final TextView accountSelectListItemName;

  /**
   * The container and the three status icons are each looked up from the root, so binding succeeds
   * even if the icons do not sit inside this container.
   */
  @NonNull
  public final FrameLayout accountSelectListItemStatusContainer;

  @NonNull
  public final ImageView accountSelectListItemStatusGcmIcon;

  @NonNull
  public final ImageView accountSelectListItemStatusMainIcon;

  @NonNull
  public final ImageView accountSelectListItemStatusSyncIcon;

  @NonNull
  public final ImageView accountSelectListSelectedIndicator;

  private AccountSelectListItemV2Binding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accountSelectBadgeInfo, @NonNull View accountSelectListItemDivider,
      @NonNull TextView accountSelectListItemName,
      @NonNull FrameLayout accountSelectListItemStatusContainer,
      @NonNull ImageView accountSelectListItemStatusGcmIcon,
      @NonNull ImageView accountSelectListItemStatusMainIcon,
      @NonNull ImageView accountSelectListItemStatusSyncIcon,
      @NonNull ImageView accountSelectListSelectedIndicator) {
    this.rootView = rootView;
    this.accountSelectBadgeInfo = accountSelectBadgeInfo;
    this.accountSelectListItemDivider = accountSelectListItemDivider;
    this.accountSelectListItemName = accountSelectListItemName;
    this.accountSelectListItemStatusContainer = accountSelectListItemStatusContainer;
    this.accountSelectListItemStatusGcmIcon = accountSelectListItemStatusGcmIcon;
    this.accountSelectListItemStatusMainIcon = accountSelectListItemStatusMainIcon;
    this.accountSelectListItemStatusSyncIcon = accountSelectListItemStatusSyncIcon;
    this.accountSelectListSelectedIndicator = accountSelectListSelectedIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Gives an unattached row: with a null parent the root gets no layout params from a parent until
   * it is added somewhere.
   */
  @NonNull
  public static AccountSelectListItemV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and adds the root by hand afterwards, so parent only
   * supplies layout params and bind receives the row root rather than parent. parent must be
   * non-null when attachToParent is true, because it is dereferenced directly.
   */
  @NonNull
  public static AccountSelectListItemV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.account_select_list_item_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast on the first required ID that findViewById cannot find at or below rootView,
   * checking in the order shown. id always holds the ID under test, so after a break it names the
   * missing view. For example, if only the name TextView is absent, the first two lookups pass, id
   * stays at account_select_list_item_name, and that resource's name goes into the message.
   */
  @NonNull
  public static AccountSelectListItemV2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.account_select_badge_info;
      TextView accountSelectBadgeInfo = rootView.findViewById(id);
      if (accountSelectBadgeInfo == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_divider;
      View accountSelectListItemDivider = rootView.findViewById(id);
      if (accountSelectListItemDivider == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_name;
      TextView accountSelectListItemName = rootView.findViewById(id);
      if (accountSelectListItemName == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_status_container;
      FrameLayout accountSelectListItemStatusContainer = rootView.findViewById(id);
      if (accountSelectListItemStatusContainer == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_status_gcm_icon;
      ImageView accountSelectListItemStatusGcmIcon = rootView.findViewById(id);
      if (accountSelectListItemStatusGcmIcon == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_status_main_icon;
      ImageView accountSelectListItemStatusMainIcon = rootView.findViewById(id);
      if (accountSelectListItemStatusMainIcon == null) {
        break missingId;
      }

      id = R.id.account_select_list_item_status_sync_icon;
      ImageView accountSelectListItemStatusSyncIcon = rootView.findViewById(id);
      if (accountSelectListItemStatusSyncIcon == null) {
        break missingId;
      }

      id = R.id.account_select_list_selected_indicator;
      ImageView accountSelectListSelectedIndicator = rootView.findViewById(id);
      if (accountSelectListSelectedIndicator == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all eight lookups succeed, and it throws
      // ClassCastException if the root is a different type.
      return new AccountSelectListItemV2Binding((ConstraintLayout) rootView,
          accountSelectBadgeInfo, accountSelectListItemDivider, accountSelectListItemName,
          accountSelectListItemStatusContainer, accountSelectListItemStatusGcmIcon,
          accountSelectListItemStatusMainIcon, accountSelectListItemStatusSyncIcon,
          accountSelectListSelectedIndicator);
    }
    // getResourceName returns the package:type/entry form, so the message shows a readable ID
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
