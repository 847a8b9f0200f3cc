/*
 * Binds call_reminder_delay_layout, whose ScrollView root holds a RadioGroup, seven RadioButtons
 * and two TextViews, all exposed as final fields. inflate builds the tree from the layout, and
 * bind resolves each view by ID, casts the root to ScrollView and passes everything to the private
 * constructor in a fixed argument order.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class CallReminderDelayLayoutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Field names follow the IDs, not the order of buttons on screen. bind checks them
   * alphabetically by ID, so fifth comes before fourth and one.
   */
  @NonNull
  public final RadioButton radioFifth;

  @NonNull
  public final RadioButton radioFourth;

  /**
   * Bound on its own like the buttons; nothing in this class ties any RadioButton field to this
   * group.
   */
  @NonNull
  public final RadioGroup radioGroupId;

  @NonNull
  public final RadioButton radioOne;

  @NonNull
  public final RadioButton radioSecond;

  @NonNull
  public final RadioButton radioSeven;

  @NonNull
  public final RadioButton radioSix;

  @NonNull
  public final RadioButton radioThird;

  @NonNull
  public final TextView reminderCancelId;

  @NonNull
  public final TextView reminderLayoutText;

  private CallReminderDelayLayoutBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton radioFifth, @NonNull RadioButton radioFourth,
      @NonNull RadioGroup radioGroupId, @NonNull RadioButton radioOne,
      @NonNull RadioButton radioSecond, @NonNull RadioButton radioSeven,
      @NonNull RadioButton radioSix, @NonNull RadioButton radioThird,
      @NonNull TextView reminderCancelId, @NonNull TextView reminderLayoutText) {
    this.rootView = rootView;
    this.radioFifth = radioFifth;
    this.radioFourth = radioFourth;
    this.radioGroupId = radioGroupId;
    this.radioOne = radioOne;
    this.radioSecond = radioSecond;
    this.radioSeven = radioSeven;
    this.radioSix = radioSix;
    this.radioThird = radioThird;
    this.reminderCancelId = reminderCancelId;
    this.reminderLayoutText = reminderLayoutText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static CallReminderDelayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach disabled and adds the root by hand, so bind always gets the ScrollView
   * root. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static CallReminderDelayLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.call_reminder_delay_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup starts from rootView, not from radioGroupId, so a button bound here need not sit
   * inside that group. The first missing ID in the order shown wins. For example, if radio_six and
   * radio_third are both absent, id stops at radio_six because it is checked first, and only that
   * name appears in the message.
   */
  @NonNull
  public static CallReminderDelayLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.radio_fifth;
      RadioButton radioFifth = rootView.findViewById(id);
      if (radioFifth == null) {
        break missingId;
      }

      id = R.id.radio_fourth;
      RadioButton radioFourth = rootView.findViewById(id);
      if (radioFourth == null) {
        break missingId;
      }

      id = R.id.radio_group_id;
      RadioGroup radioGroupId = rootView.findViewById(id);
      if (radioGroupId == null) {
        break missingId;
      }

      id = R.id.radio_one;
      RadioButton radioOne = rootView.findViewById(id);
      if (radioOne == null) {
        break missingId;
      }

      id = R.id.radio_second;
      RadioButton radioSecond = rootView.findViewById(id);
      if (radioSecond == null) {
        break missingId;
      }

      id = R.id.radio_seven;
      RadioButton radioSeven = rootView.findViewById(id);
      if (radioSeven == null) {
        break missingId;
      }

      id = R.id.radio_six;
      RadioButton radioSix = rootView.findViewById(id);
      if (radioSix == null) {
        break missingId;
      }

      id = R.id.radio_third;
      RadioButton radioThird = rootView.findViewById(id);
      if (radioThird == null) {
        break missingId;
      }

      id = R.id.reminder_cancel_id;
      TextView reminderCancelId = rootView.findViewById(id);
      if (reminderCancelId == null) {
        break missingId;
      }

      id = R.id.reminder_layout_text;
      TextView reminderLayoutText = rootView.findViewById(id);
      if (reminderLayoutText == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all ten lookups succeed; any other root type throws
      // ClassCastException. Arguments must match the constructor's parameter order, which puts
      // radioFifth before radioFourth. Swapping two arguments of the same type would still compile
      // but would bind the wrong views to those fields.
      return new CallReminderDelayLayoutBinding((ScrollView) rootView, radioFifth, radioFourth,
          radioGroupId, radioOne, radioSecond, radioSeven, radioSix, radioThird, reminderCancelId,
          reminderLayoutText);
    }
    // id names the first lookup that returned null, turned into package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
