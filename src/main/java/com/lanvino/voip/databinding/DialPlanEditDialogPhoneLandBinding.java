/*
 * Inflates or wraps the dial_plan_edit_dialog_phone_land layout and exposes its views as typed
 * final fields. Both inflate overloads end in bind. bind looks up six TextInputLayout and
 * TextInputEditText pairs by id in a fixed order and hands them, with the LinearLayout root, to
 * the private constructor. An instance exists only when all twelve views are found; otherwise the
 * first id not found aborts with a NullPointerException that names it.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances come only from bind, so every field is non-null once an object exists.
 */
public final class DialPlanEditDialogPhoneLandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each TextInputEditText field has a TextInputLayout partner with the same prefix (add, match,
   * name, remove, test number, test result), and both are looked up separately, so the layout must
   * give each its own id.
   */
  @NonNull
  public final TextInputEditText dialPlanAddEdit;

  @NonNull
  public final TextInputLayout dialPlanAddInputLayout;

  @NonNull
  public final TextInputEditText dialPlanMatchEdit;

  @NonNull
  public final TextInputLayout dialPlanMatchInputLayout;

  @NonNull
  public final TextInputEditText dialPlanNameEdit;

  @NonNull
  public final TextInputLayout dialPlanNameInputLayout;

  @NonNull
  public final TextInputEditText dialPlanRemoveEdit;

  @NonNull
  public final TextInputLayout dialPlanRemoveInputLayout;

  @NonNull
  public final TextInputEditText dialPlanTestNumberEdit;

  @NonNull
  public final TextInputLayout dialPlanTestNumberInputLayout;

  @NonNull
  public final TextInputEditText dialPlanTestResultEdit;

  @NonNull
  public final TextInputLayout dialPlanTestResultInputLayout;

  private DialPlanEditDialogPhoneLandBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText dialPlanAddEdit, @NonNull TextInputLayout dialPlanAddInputLayout,
      @NonNull TextInputEditText dialPlanMatchEdit,
      @NonNull TextInputLayout dialPlanMatchInputLayout,
      @NonNull TextInputEditText dialPlanNameEdit, @NonNull TextInputLayout dialPlanNameInputLayout,
      @NonNull TextInputEditText dialPlanRemoveEdit,
      @NonNull TextInputLayout dialPlanRemoveInputLayout,
      @NonNull TextInputEditText dialPlanTestNumberEdit,
      @NonNull TextInputLayout dialPlanTestNumberInputLayout,
      @NonNull TextInputEditText dialPlanTestResultEdit,
      @NonNull TextInputLayout dialPlanTestResultInputLayout) {
    this.rootView = rootView;
    this.dialPlanAddEdit = dialPlanAddEdit;
    this.dialPlanAddInputLayout = dialPlanAddInputLayout;
    this.dialPlanMatchEdit = dialPlanMatchEdit;
    this.dialPlanMatchInputLayout = dialPlanMatchInputLayout;
    this.dialPlanNameEdit = dialPlanNameEdit;
    this.dialPlanNameInputLayout = dialPlanNameInputLayout;
    this.dialPlanRemoveEdit = dialPlanRemoveEdit;
    this.dialPlanRemoveInputLayout = dialPlanRemoveInputLayout;
    this.dialPlanTestNumberEdit = dialPlanTestNumberEdit;
    this.dialPlanTestNumberInputLayout = dialPlanTestNumberInputLayout;
    this.dialPlanTestResultEdit = dialPlanTestResultEdit;
    this.dialPlanTestResultInputLayout = dialPlanTestResultInputLayout;
  }

  /**
   * Returns the root that was passed to bind, typed as LinearLayout because bind casts it to that
   * type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is not attached and gets no layout params derived from
   * a parent.
   */
  @NonNull
  public static DialPlanEditDialogPhoneLandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialPlanEditDialogPhoneLandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachToRoot is false so that the inflater can build the
    // root's layout params from it; attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.dial_plan_edit_dialog_phone_land, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view inflated elsewhere, such as an included one. The view itself must be a
   * LinearLayout and must contain all twelve ids, which findViewById searches for in the view and
   * its descendants.
   */
  @NonNull
  public static DialPlanEditDialogPhoneLandBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup, so after a break it still holds the id whose lookup
    // returned null. Lookups stop at the first failure, so only one absent view is ever reported:
    // with dial_plan_match_edit absent, the error names it even if later views are also absent.
    missingId: {
      id = R.id.dial_plan_add_edit;
      TextInputEditText dialPlanAddEdit = rootView.findViewById(id);
      if (dialPlanAddEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_add_input_layout;
      TextInputLayout dialPlanAddInputLayout = rootView.findViewById(id);
      if (dialPlanAddInputLayout == null) {
        break missingId;
      }

      id = R.id.dial_plan_match_edit;
      TextInputEditText dialPlanMatchEdit = rootView.findViewById(id);
      if (dialPlanMatchEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_match_input_layout;
      TextInputLayout dialPlanMatchInputLayout = rootView.findViewById(id);
      if (dialPlanMatchInputLayout == null) {
        break missingId;
      }

      id = R.id.dial_plan_name_edit;
      TextInputEditText dialPlanNameEdit = rootView.findViewById(id);
      if (dialPlanNameEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_name_input_layout;
      TextInputLayout dialPlanNameInputLayout = rootView.findViewById(id);
      if (dialPlanNameInputLayout == null) {
        break missingId;
      }

      id = R.id.dial_plan_remove_edit;
      TextInputEditText dialPlanRemoveEdit = rootView.findViewById(id);
      if (dialPlanRemoveEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_remove_input_layout;
      TextInputLayout dialPlanRemoveInputLayout = rootView.findViewById(id);
      if (dialPlanRemoveInputLayout == null) {
        break missingId;
      }

      id = R.id.dial_plan_test_number_edit;
      TextInputEditText dialPlanTestNumberEdit = rootView.findViewById(id);
      if (dialPlanTestNumberEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_test_number_input_layout;
      TextInputLayout dialPlanTestNumberInputLayout = rootView.findViewById(id);
      if (dialPlanTestNumberInputLayout == null) {
        break missingId;
      }

      id = R.id.dial_plan_test_result_edit;
      TextInputEditText dialPlanTestResultEdit = rootView.findViewById(id);
      if (dialPlanTestResultEdit == null) {
        break missingId;
      }

      id = R.id.dial_plan_test_result_input_layout;
      TextInputLayout dialPlanTestResultInputLayout = rootView.findViewById(id);
      if (dialPlanTestResultInputLayout == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed, so a root that is not a LinearLayout raises
      // ClassCastException here rather than the NullPointerException below.
      return new DialPlanEditDialogPhoneLandBinding((LinearLayout) rootView, dialPlanAddEdit,
          dialPlanAddInputLayout, dialPlanMatchEdit, dialPlanMatchInputLayout, dialPlanNameEdit,
          dialPlanNameInputLayout, dialPlanRemoveEdit, dialPlanRemoveInputLayout,
          dialPlanTestNumberEdit, dialPlanTestNumberInputLayout, dialPlanTestResultEdit,
          dialPlanTestResultInputLayout);
    }
    // Turns the numeric id into its full resource name through the view's Resources so that the
    // exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
