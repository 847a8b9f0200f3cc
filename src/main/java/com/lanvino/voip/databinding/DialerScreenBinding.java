/*
 * Binds the dialer_screen layout, combining nested bindings for its toolbar and grid panel with a
 * FloatingActionButton, a RecyclerView and an optional suggestion background. bind resolves the
 * required views in order and hands the two included sub-views to their own bind methods. If a
 * required id is not found, it throws a NullPointerException naming the first such id.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class DialerScreenBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final DialerToolbarBinding dialerActionBar;

  @NonNull
  public final FloatingActionButton dialerFab;

  @NonNull
  public final DialerGridBinding dialerGridPanel;

  /**
   * Holds the same object as rootView, because bind passes rootView for both constructor
   * arguments.
   */
  @NonNull
  public final View dialerRoot;

  @NonNull
  public final RecyclerView dialerScreenRecycler;

  /**
   * Null when the inflated layout variant has no dialer_suggestion_background, so callers must
   * check it before use.
   */
  @Nullable
  public final ImageView dialerSuggestionBackground;

  private DialerScreenBinding(@NonNull View rootView, @NonNull DialerToolbarBinding dialerActionBar,
      @NonNull FloatingActionButton dialerFab, @NonNull DialerGridBinding dialerGridPanel,
      @NonNull View dialerRoot, @NonNull RecyclerView dialerScreenRecycler,
      @Nullable ImageView dialerSuggestionBackground) {
    this.rootView = rootView;
    this.dialerActionBar = dialerActionBar;
    this.dialerFab = dialerFab;
    this.dialerGridPanel = dialerGridPanel;
    this.dialerRoot = dialerRoot;
    this.dialerScreenRecycler = dialerScreenRecycler;
    this.dialerSuggestionBackground = dialerSuggestionBackground;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for its layout params but not attached. Attaching happens only
    // through the explicit addView when attachToParent is true, and that call requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialer_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialerScreenBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.dialer_action_bar;
      View dialerActionBar = rootView.findViewById(id);
      if (dialerActionBar == null) {
        break missingId;
      }
      // The toolbar's own bind runs at once and throws its own NullPointerException if one of its
      // inner views is absent. It is built before the remaining checks, so a later absent view
      // discards it.
      DialerToolbarBinding binding_dialerActionBar = DialerToolbarBinding.bind(dialerActionBar);

      id = R.id.dialer_fab;
      FloatingActionButton dialerFab = rootView.findViewById(id);
      if (dialerFab == null) {
        break missingId;
      }

      id = R.id.dialer_grid_panel;
      View dialerGridPanel = rootView.findViewById(id);
      if (dialerGridPanel == null) {
        break missingId;
      }
      // The nested binding is created from the found panel view, so the panel's child views are
      // resolved inside it rather than here.
      DialerGridBinding binding_dialerGridPanel = DialerGridBinding.bind(dialerGridPanel);

      id = R.id.dialer_screen_recycler;
      RecyclerView dialerScreenRecycler = rootView.findViewById(id);
      if (dialerScreenRecycler == null) {
        break missingId;
      }

      // Optional: not present in every layout variant.
      ImageView dialerSuggestionBackground = rootView.findViewById(R.id.dialer_suggestion_background);

      // rootView is kept as a plain View with no cast, so unlike the other bindings any root view
      // type is accepted.
      return new DialerScreenBinding(rootView, binding_dialerActionBar, dialerFab,
          binding_dialerGridPanel, rootView, dialerScreenRecycler, dialerSuggestionBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
