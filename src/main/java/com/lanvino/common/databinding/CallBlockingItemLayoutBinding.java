/*
 * Binds a call_blocking_item_layout row. Its root RelativeLayout also serves as
 * callBlockingItemContainter, and the phone number TextView and remove ImageView are found by ID.
 * inflate builds the tree and defers to bind, which throws NullPointerException naming the first
 * missing ID.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class CallBlockingItemLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView: bind casts the root once and the constructor receives it for both
   * fields.
   */
  @NonNull
  public final RelativeLayout callBlockingItemContainter;

  @NonNull
  public final TextView callBlockingPhoneNumber;

  @NonNull
  public final ImageView removeButton;

  private CallBlockingItemLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout callBlockingItemContainter,
      @NonNull TextView callBlockingPhoneNumber, @NonNull ImageView removeButton) {
    this.rootView = rootView;
    this.callBlockingItemContainter = callBlockingItemContainter;
    this.callBlockingPhoneNumber = callBlockingPhoneNumber;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallBlockingItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout params unless attachToParent is true. In that case parent must be
   * non-null, and it receives the root through addView.
   */
  @NonNull
  public static CallBlockingItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.call_blocking_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast before any ID is checked, so a root that is not a RelativeLayout fails with
   * ClassCastException even when both children exist.
   */
  @NonNull
  public static CallBlockingItemLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    RelativeLayout callBlockingItemContainter = (RelativeLayout) rootView;

    int id;
    missingId: {
      id = R.id.call_blocking_phone_number;
      TextView callBlockingPhoneNumber = rootView.findViewById(id);
      if (callBlockingPhoneNumber == null) {
        break missingId;
      }

      id = R.id.remove_button;
      ImageView removeButton = rootView.findViewById(id);
      if (removeButton == null) {
        break missingId;
      }

      return new CallBlockingItemLayoutBinding((RelativeLayout) rootView,
          callBlockingItemContainter, callBlockingPhoneNumber, removeButton);
    }
    // id holds remove_button only when the phone number lookup has already passed; otherwise it
    // names call_blocking_phone_number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
