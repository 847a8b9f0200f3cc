/*
 * Binds quick_response_preference_layout: a LinearLayout root holding two call-reminder
 * containers, a delay label, a SwitchCompat, an add button and a RecyclerView. inflate builds the
 * tree and passes it to bind, which checks all six ids in order. The binding is constructed only
 * if each one is found, and it keeps only these final references.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/**
 * Binding for quick_response_preference_layout.
 */
public final class QuickResponsePreferenceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind checks findViewById's generic result when it assigns it to a LinearLayout local. A
   * different view type at this id or at the next one throws ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public final LinearLayout callReminderContainter;

  @NonNull
  public final LinearLayout callReminderContainterEnabled;

  @NonNull
  public final TextView callReminderDelayLabel;

  @NonNull
  public final SwitchCompat callReminderSwitchId;

  @NonNull
  public final Button quickResponseAddButton;

  @NonNull
  public final RecyclerView quickResponseRecycler;

  /**
   * Only bind calls this. Three parameters share the LinearLayout type, so callReminderContainter
   * and callReminderContainterEnabled must be passed in the same order as in bind, or the two
   * fields swap with no compile error.
   */
  private QuickResponsePreferenceLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout callReminderContainter,
      @NonNull LinearLayout callReminderContainterEnabled,
      @NonNull TextView callReminderDelayLabel, @NonNull SwitchCompat callReminderSwitchId,
      @NonNull Button quickResponseAddButton, @NonNull RecyclerView quickResponseRecycler) {
    this.rootView = rootView;
    this.callReminderContainter = callReminderContainter;
    this.callReminderContainterEnabled = callReminderContainterEnabled;
    this.callReminderDelayLabel = callReminderDelayLabel;
    this.callReminderSwitchId = callReminderSwitchId;
    this.quickResponseAddButton = quickResponseAddButton;
    this.quickResponseRecycler = quickResponseRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuickResponsePreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuickResponsePreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the new root rather than parent, and bind
    // needs that root to find the six children.
    View root = inflater.inflate(R.layout.quick_response_preference_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static QuickResponsePreferenceLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The block's only normal exit is the return. Each null lookup breaks out with id still set to
    // that view. For example, a missing switch stops at the fourth check, and the add button and
    // list are never looked up.
    missingId: {
      id = R.id.call_reminder_containter;
      LinearLayout callReminderContainter = rootView.findViewById(id);
      if (callReminderContainter == null) {
        break missingId;
      }

      id = R.id.call_reminder_containter_enabled;
      LinearLayout callReminderContainterEnabled = rootView.findViewById(id);
      if (callReminderContainterEnabled == null) {
        break missingId;
      }

      id = R.id.call_reminder_delay_label;
      TextView callReminderDelayLabel = rootView.findViewById(id);
      if (callReminderDelayLabel == null) {
        break missingId;
      }

      id = R.id.call_reminder_switch_id;
      SwitchCompat callReminderSwitchId = rootView.findViewById(id);
      if (callReminderSwitchId == null) {
        break missingId;
      }

      id = R.id.quick_response_add_button;
      Button quickResponseAddButton = rootView.findViewById(id);
      if (quickResponseAddButton == null) {
        break missingId;
      }

      id = R.id.quick_response_recycler;
      RecyclerView quickResponseRecycler = rootView.findViewById(id);
      if (quickResponseRecycler == null) {
        break missingId;
      }

      return new QuickResponsePreferenceLayoutBinding((LinearLayout) rootView,
          callReminderContainter, callReminderContainterEnabled, callReminderDelayLabel,
          callReminderSwitchId, quickResponseAddButton, quickResponseRecycler);
    }
    // This runs only after a break, so the message names exactly one id even when several views
    // are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
