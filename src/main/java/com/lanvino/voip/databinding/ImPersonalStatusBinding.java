/*
 * Binds the im_personal_status layout: a ConstraintLayout root holding a custom-message
 * TextInputEditText with its TextInputLayout, a RecyclerView, and an included toolbar wrapped in
 * ToolbarLeftBinding from the common package. bind checks the four ids in order and builds the
 * instance only when all are found. Otherwise it throws a NullPointerException naming the first
 * one not found.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.databinding.ToolbarLeftBinding;
import com.lanvino.voip.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ImPersonalStatusBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText imPersonalStatusCustomMessageEdit;

  @NonNull
  public final TextInputLayout imPersonalStatusCustomMessageLayout;

  @NonNull
  public final RecyclerView imPersonalStatusRecyclerView;

  /**
   * Nested binding for the included toolbar; its child views are reached through this object
   * rather than as fields here.
   */
  @NonNull
  public final ToolbarLeftBinding screenToolbarLeft;

  private ImPersonalStatusBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText imPersonalStatusCustomMessageEdit,
      @NonNull TextInputLayout imPersonalStatusCustomMessageLayout,
      @NonNull RecyclerView imPersonalStatusRecyclerView,
      @NonNull ToolbarLeftBinding screenToolbarLeft) {
    this.rootView = rootView;
    this.imPersonalStatusCustomMessageEdit = imPersonalStatusCustomMessageEdit;
    this.imPersonalStatusCustomMessageLayout = imPersonalStatusCustomMessageLayout;
    this.imPersonalStatusRecyclerView = imPersonalStatusRecyclerView;
    this.screenToolbarLeft = screenToolbarLeft;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImPersonalStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImPersonalStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so layout params come from it, then attaches
    // through addView only when asked. attachToParent true with a null parent fails on that call.
    View root = inflater.inflate(R.layout.im_personal_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImPersonalStatusBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup overwrites id before it runs, so a break leaves id pointing at the failed
    // lookup. For example, an absent recycler reports im_personal_status_recycler_view, and the
    // toolbar is never looked up.
    missingId: {
      id = R.id.im_personal_status_custom_message_edit;
      TextInputEditText imPersonalStatusCustomMessageEdit = rootView.findViewById(id);
      if (imPersonalStatusCustomMessageEdit == null) {
        break missingId;
      }

      id = R.id.im_personal_status_custom_message_layout;
      TextInputLayout imPersonalStatusCustomMessageLayout = rootView.findViewById(id);
      if (imPersonalStatusCustomMessageLayout == null) {
        break missingId;
      }

      id = R.id.im_personal_status_recycler_view;
      RecyclerView imPersonalStatusRecyclerView = rootView.findViewById(id);
      if (imPersonalStatusRecyclerView == null) {
        break missingId;
      }

      id = R.id.screen_toolbar_left;
      View screenToolbarLeft = rootView.findViewById(id);
      if (screenToolbarLeft == null) {
        break missingId;
      }
      // The found toolbar view is handed to ToolbarLeftBinding.bind, and the result replaces the
      // raw view in the constructor call.
      ToolbarLeftBinding binding_screenToolbarLeft = ToolbarLeftBinding.bind(screenToolbarLeft);

      // The root cast happens only after every lookup succeeds. A non-ConstraintLayout root that
      // also lacks a required view therefore reports the absent view rather than a
      // ClassCastException.
      return new ImPersonalStatusBinding((ConstraintLayout) rootView,
          imPersonalStatusCustomMessageEdit, imPersonalStatusCustomMessageLayout,
          imPersonalStatusRecyclerView, binding_screenToolbarLeft);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
