/*
 * Wraps the Toolbar root of the toolbar_left layout in a binding object. Inflation goes through
 * one path: the layout is inflated unattached, added to parent only when asked, then passed to
 * bind, which rejects null and casts the root to Toolbar.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.views.Toolbar;

/**
 * Binding for toolbar_left, the screen toolbar that screens include.
 */
public final class ToolbarLeftBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarLeftBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the toolbar itself, not the parent, so the cast in
    // bind gets the right view.
    View root = inflater.inflate(R.layout.toolbar_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarLeftBinding bind(@NonNull View rootView) {
    // Java callers can pass null despite @NonNull, which is not enforced at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Throws ClassCastException when the view handed in is not a Toolbar.
    return new ToolbarLeftBinding((Toolbar) rootView);
  }
}
