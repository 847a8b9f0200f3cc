/*
 * Binds the dialer_toolbar layout, whose root RelativeLayout doubles as the dialerActionBar field,
 * and exposes the account name, status, balance, icons, menu icon and overflow views. bind
 * performs eleven id lookups in a fixed order and casts the root once partway through them. It
 * builds the instance only when every lookup succeeds. DialerScreenBinding calls bind on the view
 * it finds under dialer_action_bar, so that view must be a RelativeLayout holding these ids.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

public final class DialerToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout accountStatusContainer;

  @NonNull
  public final TextView dialerAccountBalance;

  @NonNull
  public final ImageView dialerAccountGcmIcon;

  @NonNull
  public final FrameLayout dialerAccountIconContainer;

  @NonNull
  public final ImageView dialerAccountMainIcon;

  @NonNull
  public final TextView dialerAccountName;

  @NonNull
  public final TextView dialerAccountStatus;

  @NonNull
  public final ImageView dialerAccountSyncIcon;

  /**
   * Same object as rootView; it is taken from the root itself rather than found by id.
   */
  @NonNull
  public final RelativeLayout dialerActionBar;

  @NonNull
  public final ImageView dialerMenuIcon;

  @NonNull
  public final ImageView dialerOverflow;

  /**
   * Typed as a plain View, so any view type under dialer_overflow_anchor satisfies the lookup.
   */
  @NonNull
  public final View dialerOverflowAnchor;

  private DialerToolbarBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout accountStatusContainer, @NonNull TextView dialerAccountBalance,
      @NonNull ImageView dialerAccountGcmIcon, @NonNull FrameLayout dialerAccountIconContainer,
      @NonNull ImageView dialerAccountMainIcon, @NonNull TextView dialerAccountName,
      @NonNull TextView dialerAccountStatus, @NonNull ImageView dialerAccountSyncIcon,
      @NonNull RelativeLayout dialerActionBar, @NonNull ImageView dialerMenuIcon,
      @NonNull ImageView dialerOverflow, @NonNull View dialerOverflowAnchor) {
    this.rootView = rootView;
    this.accountStatusContainer = accountStatusContainer;
    this.dialerAccountBalance = dialerAccountBalance;
    this.dialerAccountGcmIcon = dialerAccountGcmIcon;
    this.dialerAccountIconContainer = dialerAccountIconContainer;
    this.dialerAccountMainIcon = dialerAccountMainIcon;
    this.dialerAccountName = dialerAccountName;
    this.dialerAccountStatus = dialerAccountStatus;
    this.dialerAccountSyncIcon = dialerAccountSyncIcon;
    this.dialerActionBar = dialerActionBar;
    this.dialerMenuIcon = dialerMenuIcon;
    this.dialerOverflow = dialerOverflow;
    this.dialerOverflowAnchor = dialerOverflowAnchor;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialerToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater apply the parent's layout params
    // while leaving attachment to the addView call below. That call throws if attachToParent is
    // true and parent is null.
    View root = inflater.inflate(R.layout.dialer_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialerToolbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // After a break, id still holds the last id assigned, which is the one whose lookup returned
    // null, and later ids are never tried.
    missingId: {
      id = R.id.account_status_container;
      LinearLayout accountStatusContainer = rootView.findViewById(id);
      if (accountStatusContainer == null) {
        break missingId;
      }

      id = R.id.dialer_account_balance;
      TextView dialerAccountBalance = rootView.findViewById(id);
      if (dialerAccountBalance == null) {
        break missingId;
      }

      id = R.id.dialer_account_gcm_icon;
      ImageView dialerAccountGcmIcon = rootView.findViewById(id);
      if (dialerAccountGcmIcon == null) {
        break missingId;
      }

      id = R.id.dialer_account_icon_container;
      FrameLayout dialerAccountIconContainer = rootView.findViewById(id);
      if (dialerAccountIconContainer == null) {
        break missingId;
      }

      id = R.id.dialer_account_main_icon;
      ImageView dialerAccountMainIcon = rootView.findViewById(id);
      if (dialerAccountMainIcon == null) {
        break missingId;
      }

      id = R.id.dialer_account_name;
      TextView dialerAccountName = rootView.findViewById(id);
      if (dialerAccountName == null) {
        break missingId;
      }

      id = R.id.dialer_account_status;
      TextView dialerAccountStatus = rootView.findViewById(id);
      if (dialerAccountStatus == null) {
        break missingId;
      }

      id = R.id.dialer_account_sync_icon;
      ImageView dialerAccountSyncIcon = rootView.findViewById(id);
      if (dialerAccountSyncIcon == null) {
        break missingId;
      }

      // The root is cast here, before the menu icon, overflow and anchor lookups. A
      // non-RelativeLayout root therefore throws ClassCastException at this point even if those
      // later views are also absent. An absent view among the first eight still yields the
      // NullPointerException first.
      RelativeLayout dialerActionBar = (RelativeLayout) rootView;

      id = R.id.dialer_menu_icon;
      ImageView dialerMenuIcon = rootView.findViewById(id);
      if (dialerMenuIcon == null) {
        break missingId;
      }

      id = R.id.dialer_overflow;
      ImageView dialerOverflow = rootView.findViewById(id);
      if (dialerOverflow == null) {
        break missingId;
      }

      id = R.id.dialer_overflow_anchor;
      View dialerOverflowAnchor = rootView.findViewById(id);
      if (dialerOverflowAnchor == null) {
        break missingId;
      }

      // rootView is cast again for the root field; by this point the cast above has already
      // succeeded.
      return new DialerToolbarBinding((RelativeLayout) rootView, accountStatusContainer,
          dialerAccountBalance, dialerAccountGcmIcon, dialerAccountIconContainer,
          dialerAccountMainIcon, dialerAccountName, dialerAccountStatus, dialerAccountSyncIcon,
          dialerActionBar, dialerMenuIcon, dialerOverflow, dialerOverflowAnchor);
    }
    // getResourceName turns the int id into its package-qualified name so that the message names
    // the view; for example, an absent overflow anchor reports dialer_overflow_anchor.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
