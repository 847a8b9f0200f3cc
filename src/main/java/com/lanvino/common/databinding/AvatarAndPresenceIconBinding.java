/*
 * Wraps the root FrameLayout of the avatar_and_presence_icon layout in a binding object. Both
 * inflate overloads build the view from the layout resource and pass it to bind, which rejects
 * null and casts the root; getRoot hands that same view back. The one-argument inflate gives a
 * view with no parent that is not attached.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

/**
 * Binding for avatar_and_presence_icon, included by list items as @id/avatar_container.
 */
public final class AvatarAndPresenceIconBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private AvatarAndPresenceIconBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarAndPresenceIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AvatarAndPresenceIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root, with parent giving only layout
    // parameters; with true the inflater would return the parent instead, which bind could not
    // cast.
    View root = inflater.inflate(R.layout.avatar_and_presence_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AvatarAndPresenceIconBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not checked at run time, so a null from Java callers stops here
    // with a named exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast fails if the view is not a FrameLayout.
    return new AvatarAndPresenceIconBinding((FrameLayout) rootView);
  }
}
