/*
 * Binds the login_screen layout: a FrameLayout root holding a background ImageView and an included
 * contents view wrapped in LoginScreenContentsBinding. bind requires both ids and fails with a
 * NullPointerException naming the first one not found. It casts the root only after both are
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
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

public final class LoginScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Nested binding built from the view found under login_content; the contents' own views are
   * reached through it.
   */
  @NonNull
  public final LoginScreenContentsBinding loginContent;

  @NonNull
  public final ImageView loginScreenBackgroundImage;

  private LoginScreenBinding(@NonNull FrameLayout rootView,
      @NonNull LoginScreenContentsBinding loginContent,
      @NonNull ImageView loginScreenBackgroundImage) {
    this.rootView = rootView;
    this.loginContent = loginContent;
    this.loginScreenBackgroundImage = loginScreenBackgroundImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching; the following addView attaches only on request
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.login_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginScreenBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.login_content;
      View loginContent = rootView.findViewById(id);
      if (loginContent == null) {
        break missingId;
      }
      // Built before the background lookup. If the background image is absent, this nested binding
      // is discarded and the exception names login_screen_background_image.
      LoginScreenContentsBinding binding_loginContent = LoginScreenContentsBinding.bind(loginContent);

      id = R.id.login_screen_background_image;
      ImageView loginScreenBackgroundImage = rootView.findViewById(id);
      if (loginScreenBackgroundImage == null) {
        break missingId;
      }

      return new LoginScreenBinding((FrameLayout) rootView, binding_loginContent,
          loginScreenBackgroundImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
