/*
 * Binds contact_root_screen: a root LinearLayout plus four children, which are a view pager, a
 * search view, a tab layout and a toolbar spinner. inflate builds the tree and delegates to bind.
 * bind resolves the four ids in a fixed order and constructs the binding only when all of them are
 * found. The binding keeps only final references, so callers reach the widgets through its public
 * fields.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.customelements.internal.views.AxisViewPager;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.voip.R;

/**
 * Binding for contact_root_screen.
 */
public final class ContactRootScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AxisViewPager contactRootViewPager;

  @NonNull
  public final CustomSearchView contactsRootScreenSearchView;

  @NonNull
  public final TabLayout contactsRootScreenTabs;

  @NonNull
  public final AppCompatSpinner screenToolbarLeftSpinner;

  private ContactRootScreenBinding(@NonNull LinearLayout rootView,
      @NonNull AxisViewPager contactRootViewPager,
      @NonNull CustomSearchView contactsRootScreenSearchView,
      @NonNull TabLayout contactsRootScreenTabs,
      @NonNull AppCompatSpinner screenToolbarLeftSpinner) {
    this.rootView = rootView;
    this.contactRootViewPager = contactRootViewPager;
    this.contactsRootScreenSearchView = contactsRootScreenSearchView;
    this.contactsRootScreenTabs = contactsRootScreenTabs;
    this.screenToolbarLeftSpinner = screenToolbarLeftSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactRootScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactRootScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the new root rather than parent. Attaching
    // is left to the explicit addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.contact_root_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static ContactRootScreenBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id, so a break out of this labelled block leaves id
    // naming the view that was not found. For example, a missing tab layout breaks at the third
    // check with id set to contacts_root_screen_tabs, and the spinner is never looked up.
    missingId: {
      id = R.id.contact_root_view_pager;
      AxisViewPager contactRootViewPager = rootView.findViewById(id);
      if (contactRootViewPager == null) {
        break missingId;
      }

      id = R.id.contacts_root_screen_search_view;
      CustomSearchView contactsRootScreenSearchView = rootView.findViewById(id);
      if (contactsRootScreenSearchView == null) {
        break missingId;
      }

      id = R.id.contacts_root_screen_tabs;
      TabLayout contactsRootScreenTabs = rootView.findViewById(id);
      if (contactsRootScreenTabs == null) {
        break missingId;
      }

      id = R.id.screen_toolbar_left_spinner;
      AppCompatSpinner screenToolbarLeftSpinner = rootView.findViewById(id);
      if (screenToolbarLeftSpinner == null) {
        break missingId;
      }

      // The root is cast only after every lookup has succeeded, so a root that is not a
      // LinearLayout fails here with ClassCastException.
      return new ContactRootScreenBinding((LinearLayout) rootView, contactRootViewPager,
          contactsRootScreenSearchView, contactsRootScreenTabs, screenToolbarLeftSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
