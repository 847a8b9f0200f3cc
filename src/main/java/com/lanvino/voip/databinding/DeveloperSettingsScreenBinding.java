/*
 * Binds developer_settings_screen, whose root LinearLayout holds one required RecyclerView. The
 * one-argument inflate inflates without a parent, while the three-argument one may attach to a
 * parent. Both end in bind, which finds the list by id or throws.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for developer_settings_screen.
 */
public final class DeveloperSettingsScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView developerSettingsList;

  private DeveloperSettingsScreenBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView developerSettingsList) {
    this.rootView = rootView;
    this.developerSettingsList = developerSettingsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeveloperSettingsScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so the layout_
    // attributes on the layout's root element are not turned into layout params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeveloperSettingsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.developer_settings_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static DeveloperSettingsScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.developer_settings_list;
      RecyclerView developerSettingsList = rootView.findViewById(id);
      if (developerSettingsList == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a LinearLayout. Any other root type throws
      // ClassCastException, after the list lookup has already succeeded.
      return new DeveloperSettingsScreenBinding((LinearLayout) rootView, developerSettingsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
