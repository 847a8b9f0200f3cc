/*
 * Gives typed access to five required views under the LinearLayout root of settings_viewer_screen:
 * a Button, a Spinner, an EditText, an IndexLettersAZ and a RecyclerView. inflate builds the tree
 * from the layout and hands it to bind. bind looks up each view by id in a fixed order and
 * constructs the holder only when all five are present. Callers attach behaviour to the public
 * final fields after that.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.customelements.IndexLettersAZ;
import com.lanvino.voip.R;

/**
 * Binding for settings_viewer_screen.
 */
public final class SettingsViewerScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button settingsViewerClear;

  @NonNull
  public final Spinner settingsViewerDropdown;

  @NonNull
  public final EditText settingsViewerFilter;

  @NonNull
  public final IndexLettersAZ settingsViewerIndexer;

  @NonNull
  public final RecyclerView settingsViewerList;

  private SettingsViewerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull Button settingsViewerClear, @NonNull Spinner settingsViewerDropdown,
      @NonNull EditText settingsViewerFilter, @NonNull IndexLettersAZ settingsViewerIndexer,
      @NonNull RecyclerView settingsViewerList) {
    this.rootView = rootView;
    this.settingsViewerClear = settingsViewerClear;
    this.settingsViewerDropdown = settingsViewerDropdown;
    this.settingsViewerFilter = settingsViewerFilter;
    this.settingsViewerIndexer = settingsViewerIndexer;
    this.settingsViewerList = settingsViewerList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsViewerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets default layout params and is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsViewerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching. The parent only supplies layout params here,
    // and the root is added by hand below. Because of this, the binding always wraps the layout's
    // own root, not the parent that inflate would return if it attached.
    View root = inflater.inflate(R.layout.settings_viewer_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static SettingsViewerScreenBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order clear, dropdown, filter, indexer, list. The first null breaks out
    // with id still set to that view's id, and the views after it are not looked up.
    missingId: {
      id = R.id.settings_viewer_clear;
      Button settingsViewerClear = rootView.findViewById(id);
      if (settingsViewerClear == null) {
        break missingId;
      }

      id = R.id.settings_viewer_dropdown;
      Spinner settingsViewerDropdown = rootView.findViewById(id);
      if (settingsViewerDropdown == null) {
        break missingId;
      }

      id = R.id.settings_viewer_filter;
      EditText settingsViewerFilter = rootView.findViewById(id);
      if (settingsViewerFilter == null) {
        break missingId;
      }

      id = R.id.settings_viewer_indexer;
      IndexLettersAZ settingsViewerIndexer = rootView.findViewById(id);
      if (settingsViewerIndexer == null) {
        break missingId;
      }

      id = R.id.settings_viewer_list;
      RecyclerView settingsViewerList = rootView.findViewById(id);
      if (settingsViewerList == null) {
        break missingId;
      }

      return new SettingsViewerScreenBinding((LinearLayout) rootView, settingsViewerClear,
          settingsViewerDropdown, settingsViewerFilter, settingsViewerIndexer, settingsViewerList);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. For
    // example, a missing list is reported by its settings_viewer_list entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
