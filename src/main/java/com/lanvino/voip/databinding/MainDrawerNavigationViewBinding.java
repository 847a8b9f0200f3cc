/*
 * Binds the main_drawer_navigation_view layout: a ConstraintLayout root holding a NavigationView,
 * a bottom FrameLayout and an ImageView. bind looks up the three required ids in order and returns
 * a binding only if all exist. Otherwise it throws a NullPointerException naming the first one not
 * found.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;
import com.google.android.material.navigation.NavigationView;

public final class MainDrawerNavigationViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bottomContainer;

  /**
   * Looked up from the root rather than from bottomContainer, so it only has to be somewhere under
   * the root.
   */
  @NonNull
  public final ImageView bottomContent;

  @NonNull
  public final NavigationView mainDrawerNavigationView;

  private MainDrawerNavigationViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bottomContainer, @NonNull ImageView bottomContent,
      @NonNull NavigationView mainDrawerNavigationView) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.bottomContent = bottomContent;
    this.mainDrawerNavigationView = mainDrawerNavigationView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDrawerNavigationViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDrawerNavigationViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater build layout params from it. Attaching
    // happens only in the addView call, which needs a non-null parent.
    View root = inflater.inflate(R.layout.main_drawer_navigation_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDrawerNavigationViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id tracks the current lookup, so a break leaves it at the view not found; for example, an
    // absent bottom_content stops the search before main_drawer_navigation_view is tried.
    missingId: {
      id = R.id.bottom_container;
      FrameLayout bottomContainer = rootView.findViewById(id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.bottom_content;
      ImageView bottomContent = rootView.findViewById(id);
      if (bottomContent == null) {
        break missingId;
      }

      id = R.id.main_drawer_navigation_view;
      NavigationView mainDrawerNavigationView = rootView.findViewById(id);
      if (mainDrawerNavigationView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs last, so it fails only for a root of another type that has
      // all three views.
      return new MainDrawerNavigationViewBinding((ConstraintLayout) rootView, bottomContainer,
          bottomContent, mainDrawerNavigationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
