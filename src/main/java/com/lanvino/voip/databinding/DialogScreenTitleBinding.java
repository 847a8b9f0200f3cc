/*
 * Binds dialog_screen_title, whose FrameLayout root wraps a TextView. bind looks up only the
 * TextView by id and reuses the passed view for both FrameLayout fields. As a result, getRoot and
 * dialogScreenTitleContainer return the same object, and a change made through one shows through
 * the other.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for dialog_screen_title, the title bar of a screen shown in a dialog. The root is
 * dialogScreenTitleContainer.
 */
public final class DialogScreenTitleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView dialogScreenTitle;

  /**
   * This field is not looked up by id: it is the root cast to FrameLayout. A root of another type
   * therefore throws ClassCastException in bind instead of the missing-view error.
   */
  @NonNull
  public final FrameLayout dialogScreenTitleContainer;

  private DialogScreenTitleBinding(@NonNull FrameLayout rootView,
      @NonNull TextView dialogScreenTitle, @NonNull FrameLayout dialogScreenTitleContainer) {
    this.rootView = rootView;
    this.dialogScreenTitle = dialogScreenTitle;
    this.dialogScreenTitleContainer = dialogScreenTitleContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScreenTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScreenTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the new root only because attachToRoot is false. With true it would
    // return parent, which bind would then search and cast instead.
    View root = inflater.inflate(R.layout.dialog_screen_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static DialogScreenTitleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dialog_screen_title;
      TextView dialogScreenTitle = rootView.findViewById(id);
      if (dialogScreenTitle == null) {
        break missingId;
      }

      return new DialogScreenTitleBinding((FrameLayout) rootView, dialogScreenTitle,
          (FrameLayout) rootView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
