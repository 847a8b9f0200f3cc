/*
 * Binds preference_screen through its root LinearLayout only. No child view is looked up, so the
 * binding simply carries the root that inflate or bind received.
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

/**
 * Binding for preference_screen.
 */
public final class PreferenceScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PreferenceScreenBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the new root. Attaching, when asked for, is
    // done by addView on parent.
    View root = inflater.inflate(R.layout.preference_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceScreenBinding bind(@NonNull View rootView) {
    // This is the only check: a null root throws NullPointerException with the message rootView. A
    // non-null root that is not a LinearLayout fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new PreferenceScreenBinding((LinearLayout) rootView);
  }
}
