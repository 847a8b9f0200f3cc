/*
 * Wraps login_screen_contents: a LinearLayout root with username and password fields, a remember
 * checkbox, an error text and the log-in button. inflate delegates to bind, which only rejects a
 * null root and casts it. The constructor then finds the five children by id.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for login_screen_contents, included by login_screen as @id/login_content: the log-in form.
 */
public final class LoginScreenContentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText loginUsername;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final CheckBox loginRemember;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final Button loginButton;

  /**
   * These lookups are not checked, so a child id the layout lacks leaves its field null instead of
   * throwing. They run once, when the binding is built.
   */
  private LoginScreenContentsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    loginUsername = rootView.findViewById(R.id.login_username);
    loginPassword = rootView.findViewById(R.id.login_password);
    loginRemember = rootView.findViewById(R.id.login_remember);
    loginError = rootView.findViewById(R.id.login_error);
    loginButton = rootView.findViewById(R.id.login_button);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginScreenContentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginScreenContentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the new root that bind casts, not parent.
    View root = inflater.inflate(R.layout.login_screen_contents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginScreenContentsBinding bind(@NonNull View rootView) {
    // An explicit null gets a NullPointerException with the message rootView, before the
    // LinearLayout cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root of another type throws ClassCastException here, before any child lookup runs.
    return new LoginScreenContentsBinding((LinearLayout) rootView);
  }
}
