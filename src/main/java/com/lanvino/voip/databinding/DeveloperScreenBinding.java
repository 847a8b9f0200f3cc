/*
 * Holds the developer_screen tree's root LinearLayout together with its button and its
 * RecyclerView. inflate builds the layout and passes it to bind. bind looks up the button first
 * and the list second, and returns a binding only if both exist.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for developer_screen.
 */
public final class DeveloperScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button developerScreenBtnClickMe;

  @NonNull
  public final RecyclerView developerScreenRecycler;

  private DeveloperScreenBinding(@NonNull LinearLayout rootView,
      @NonNull Button developerScreenBtnClickMe, @NonNull RecyclerView developerScreenRecycler) {
    this.rootView = rootView;
    this.developerScreenBtnClickMe = developerScreenBtnClickMe;
    this.developerScreenRecycler = developerScreenRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeveloperScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeveloperScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so the inflater uses parent only for the root's layout params
    // and returns the new root. The view is attached once, by addView, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.developer_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static DeveloperScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.developer_screen_btn_click_me;
      Button developerScreenBtnClickMe = rootView.findViewById(id);
      if (developerScreenBtnClickMe == null) {
        break missingId;
      }

      id = R.id.developer_screen_recycler;
      RecyclerView developerScreenRecycler = rootView.findViewById(id);
      if (developerScreenRecycler == null) {
        break missingId;
      }

      return new DeveloperScreenBinding((LinearLayout) rootView, developerScreenBtnClickMe,
          developerScreenRecycler);
    }
    // This is reached only through a break, so id still holds the last id tried. getResourceName
    // turns it into the package:type/entry form used in the message. For example, the message ends
    // in id/developer_screen_recycler when the button was found but the list was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
