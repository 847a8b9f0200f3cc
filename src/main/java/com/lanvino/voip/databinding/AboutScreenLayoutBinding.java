/*
 * Holds typed references to the views of about_screen_layout. inflate inflates the layout and
 * hands the root to bind, which finds each required view by id and either builds the binding or
 * throws. The root must be a LinearLayout, because bind casts it to one.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for about_screen_layout.
 */
public final class AboutScreenLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutScreenCoBrandLogo;

  @NonNull
  public final ImageView aboutScreenCompanyLogo;

  @NonNull
  public final RecyclerView aboutScreenRecycler;

  @NonNull
  public final View activitySplashBg;

  private AboutScreenLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aboutScreenCoBrandLogo, @NonNull ImageView aboutScreenCompanyLogo,
      @NonNull RecyclerView aboutScreenRecycler, @NonNull View activitySplashBg) {
    this.rootView = rootView;
    this.aboutScreenCoBrandLogo = aboutScreenCoBrandLogo;
    this.aboutScreenCompanyLogo = aboutScreenCompanyLogo;
    this.aboutScreenRecycler = aboutScreenRecycler;
    this.activitySplashBg = activitySplashBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; it is added to parent afterwards only when
    // attachToParent is true. attachToParent with a null parent therefore throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.about_screen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static AboutScreenLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still naming the view that was not found.
    // Only a complete set of views reaches the return.
    missingId: {
      id = R.id.about_screen_co_brand_logo;
      ImageView aboutScreenCoBrandLogo = rootView.findViewById(id);
      if (aboutScreenCoBrandLogo == null) {
        break missingId;
      }

      id = R.id.about_screen_company_logo;
      ImageView aboutScreenCompanyLogo = rootView.findViewById(id);
      if (aboutScreenCompanyLogo == null) {
        break missingId;
      }

      id = R.id.about_screen_recycler;
      RecyclerView aboutScreenRecycler = rootView.findViewById(id);
      if (aboutScreenRecycler == null) {
        break missingId;
      }

      id = R.id.activity_splash_bg;
      View activitySplashBg = rootView.findViewById(id);
      if (activitySplashBg == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed in is not a LinearLayout.
      return new AboutScreenLayoutBinding((LinearLayout) rootView, aboutScreenCoBrandLogo,
          aboutScreenCompanyLogo, aboutScreenRecycler, activitySplashBg);
    }
    // getResourceName turns the numeric id into its full package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
