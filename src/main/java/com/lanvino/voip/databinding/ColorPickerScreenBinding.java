/*
 * Wraps an inflated color_picker_screen tree and keeps direct references to its root LinearLayout
 * and the RecyclerView found under it. Both inflate overloads build the tree and then hand it to
 * bind. bind looks the list up once by id and builds the binding only if the list is there.
 * getRoot returns the same root that bind received.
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
 * Binding for color_picker_screen.
 */
public final class ColorPickerScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView colorPickerScreenList;

  private ColorPickerScreenBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView colorPickerScreenList) {
    this.rootView = rootView;
    this.colorPickerScreenList = colorPickerScreenList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorPickerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorPickerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater uses parent only to make the root's layout params and
    // returns the new root, not parent. The root is then added once, by the addView below, and
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.color_picker_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static ColorPickerScreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.color_picker_screen_list;
      RecyclerView colorPickerScreenList = rootView.findViewById(id);
      if (colorPickerScreenList == null) {
        break missingId;
      }

      // The cast comes after the lookup succeeds, so a root of another type throws
      // ClassCastException, not the missing-view error.
      return new ColorPickerScreenBinding((LinearLayout) rootView, colorPickerScreenList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
