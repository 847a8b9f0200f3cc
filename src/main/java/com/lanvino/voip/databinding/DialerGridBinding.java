/*
 * Gives typed access to the dial pad tree: a LinearLayout root, ten DialerButton digit keys,
 * FrameLayout keys paired with ImageView icons, and an input row built around an EditText. inflate
 * creates the tree and hands it to bind. bind resolves all twenty-five child ids in a fixed order
 * and constructs the binding only when every one is present. Only final references are kept, so
 * calling bind again on the same root gives an equivalent binding.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.customelements.internal.views.DialerButton;
import com.lanvino.voip.R;

/**
 * Binding for dialer_grid, the dial pad that dialer_screen includes as @id/dialer_grid_panel.
 */
public final class DialerGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The digit keys use the DialerButton type, while the other keys below are FrameLayouts whose
   * images are held as separate ImageView fields.
   */
  @NonNull
  public final DialerButton dialerButton0;

  @NonNull
  public final DialerButton dialerButton1;

  @NonNull
  public final DialerButton dialerButton2;

  @NonNull
  public final DialerButton dialerButton3;

  @NonNull
  public final DialerButton dialerButton4;

  @NonNull
  public final DialerButton dialerButton5;

  @NonNull
  public final DialerButton dialerButton6;

  @NonNull
  public final DialerButton dialerButton7;

  @NonNull
  public final DialerButton dialerButton8;

  @NonNull
  public final DialerButton dialerButton9;

  @NonNull
  public final FrameLayout dialerButtonAsterisk;

  @NonNull
  public final ImageView dialerButtonAsteriskIcon;

  @NonNull
  public final FrameLayout dialerButtonBackspace;

  @NonNull
  public final FrameLayout dialerButtonDial;

  @NonNull
  public final ImageView dialerButtonDialIcon;

  @NonNull
  public final FrameLayout dialerButtonHash;

  @NonNull
  public final ImageView dialerButtonHashIcon;

  @NonNull
  public final FrameLayout dialerButtonVm;

  @NonNull
  public final ImageView dialerButtonVmIcon;

  @NonNull
  public final ImageView dialerClear;

  /**
   * This field is typed only as View, so it gives callers no widget-specific methods, and bind
   * accepts any view type at this id.
   */
  @NonNull
  public final View dialerDummyFocus;

  /**
   * This is the only EditText in the binding. bind fails if dialer_edit is missing, so callers can
   * use it without a null check.
   */
  @NonNull
  public final EditText dialerEdit;

  /**
   * bind assigns findViewById's generic result to a RelativeLayout local, so a different view type
   * at this id throws ClassCastException there.
   */
  @NonNull
  public final RelativeLayout dialerGridInputRow;

  @NonNull
  public final View dialerSeparator;

  @NonNull
  public final ImageView phoneBackspaceIcon;

  /**
   * Only bind calls this, after every lookup has succeeded. The argument order must match bind's
   * final call, because ten parameters share DialerButton, six share ImageView and five share
   * FrameLayout, so a swapped pair would still compile.
   */
  private DialerGridBinding(@NonNull LinearLayout rootView, @NonNull DialerButton dialerButton0,
      @NonNull DialerButton dialerButton1, @NonNull DialerButton dialerButton2,
      @NonNull DialerButton dialerButton3, @NonNull DialerButton dialerButton4,
      @NonNull DialerButton dialerButton5, @NonNull DialerButton dialerButton6,
      @NonNull DialerButton dialerButton7, @NonNull DialerButton dialerButton8,
      @NonNull DialerButton dialerButton9, @NonNull FrameLayout dialerButtonAsterisk,
      @NonNull ImageView dialerButtonAsteriskIcon, @NonNull FrameLayout dialerButtonBackspace,
      @NonNull FrameLayout dialerButtonDial, @NonNull ImageView dialerButtonDialIcon,
      @NonNull FrameLayout dialerButtonHash, @NonNull ImageView dialerButtonHashIcon,
      @NonNull FrameLayout dialerButtonVm, @NonNull ImageView dialerButtonVmIcon,
      @NonNull ImageView dialerClear, @NonNull View dialerDummyFocus,
      @NonNull EditText dialerEdit, @NonNull RelativeLayout dialerGridInputRow,
      @NonNull View dialerSeparator, @NonNull ImageView phoneBackspaceIcon) {
    this.rootView = rootView;
    this.dialerButton0 = dialerButton0;
    this.dialerButton1 = dialerButton1;
    this.dialerButton2 = dialerButton2;
    this.dialerButton3 = dialerButton3;
    this.dialerButton4 = dialerButton4;
    this.dialerButton5 = dialerButton5;
    this.dialerButton6 = dialerButton6;
    this.dialerButton7 = dialerButton7;
    this.dialerButton8 = dialerButton8;
    this.dialerButton9 = dialerButton9;
    this.dialerButtonAsterisk = dialerButtonAsterisk;
    this.dialerButtonAsteriskIcon = dialerButtonAsteriskIcon;
    this.dialerButtonBackspace = dialerButtonBackspace;
    this.dialerButtonDial = dialerButtonDial;
    this.dialerButtonDialIcon = dialerButtonDialIcon;
    this.dialerButtonHash = dialerButtonHash;
    this.dialerButtonHashIcon = dialerButtonHashIcon;
    this.dialerButtonVm = dialerButtonVm;
    this.dialerButtonVmIcon = dialerButtonVmIcon;
    this.dialerClear = dialerClear;
    this.dialerDummyFocus = dialerDummyFocus;
    this.dialerEdit = dialerEdit;
    this.dialerGridInputRow = dialerGridInputRow;
    this.dialerSeparator = dialerSeparator;
    this.phoneBackspaceIcon = phoneBackspaceIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialerGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialerGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true the inflater would return parent instead of the new root, and bind
    // would then search and cast parent. Keeping it false and attaching below keeps the root as
    // bind's input.
    View root = inflater.inflate(R.layout.dialer_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing view.
   */
  @NonNull
  public static DialerGridBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was not found.
    int id;
    // The labelled block is a single exit for all twenty-five checks. Any missing view breaks to
    // the throw after the block, and the return inside is reached only when every lookup succeeds.
    missingId: {
      // Lookups run in this order and stop at the first miss. For example, if dialer_button_3 and
      // dialer_edit are both absent, the error names only dialer_button_3, because the later
      // lookups never run.
      id = R.id.dialer_button_0;
      DialerButton dialerButton0 = rootView.findViewById(id);
      if (dialerButton0 == null) {
        break missingId;
      }

      id = R.id.dialer_button_1;
      DialerButton dialerButton1 = rootView.findViewById(id);
      if (dialerButton1 == null) {
        break missingId;
      }

      id = R.id.dialer_button_2;
      DialerButton dialerButton2 = rootView.findViewById(id);
      if (dialerButton2 == null) {
        break missingId;
      }

      id = R.id.dialer_button_3;
      DialerButton dialerButton3 = rootView.findViewById(id);
      if (dialerButton3 == null) {
        break missingId;
      }

      id = R.id.dialer_button_4;
      DialerButton dialerButton4 = rootView.findViewById(id);
      if (dialerButton4 == null) {
        break missingId;
      }

      id = R.id.dialer_button_5;
      DialerButton dialerButton5 = rootView.findViewById(id);
      if (dialerButton5 == null) {
        break missingId;
      }

      id = R.id.dialer_button_6;
      DialerButton dialerButton6 = rootView.findViewById(id);
      if (dialerButton6 == null) {
        break missingId;
      }

      id = R.id.dialer_button_7;
      DialerButton dialerButton7 = rootView.findViewById(id);
      if (dialerButton7 == null) {
        break missingId;
      }

      id = R.id.dialer_button_8;
      DialerButton dialerButton8 = rootView.findViewById(id);
      if (dialerButton8 == null) {
        break missingId;
      }

      id = R.id.dialer_button_9;
      DialerButton dialerButton9 = rootView.findViewById(id);
      if (dialerButton9 == null) {
        break missingId;
      }

      // From here each key frame and its icon are separate ids, so the layout must define both the
      // frame and its icon for each of these keys.
      id = R.id.dialer_button_asterisk;
      FrameLayout dialerButtonAsterisk = rootView.findViewById(id);
      if (dialerButtonAsterisk == null) {
        break missingId;
      }

      id = R.id.dialer_button_asterisk_icon;
      ImageView dialerButtonAsteriskIcon = rootView.findViewById(id);
      if (dialerButtonAsteriskIcon == null) {
        break missingId;
      }

      id = R.id.dialer_button_backspace;
      FrameLayout dialerButtonBackspace = rootView.findViewById(id);
      if (dialerButtonBackspace == null) {
        break missingId;
      }

      id = R.id.dialer_button_dial;
      FrameLayout dialerButtonDial = rootView.findViewById(id);
      if (dialerButtonDial == null) {
        break missingId;
      }

      id = R.id.dialer_button_dial_icon;
      ImageView dialerButtonDialIcon = rootView.findViewById(id);
      if (dialerButtonDialIcon == null) {
        break missingId;
      }

      id = R.id.dialer_button_hash;
      FrameLayout dialerButtonHash = rootView.findViewById(id);
      if (dialerButtonHash == null) {
        break missingId;
      }

      id = R.id.dialer_button_hash_icon;
      ImageView dialerButtonHashIcon = rootView.findViewById(id);
      if (dialerButtonHashIcon == null) {
        break missingId;
      }

      id = R.id.dialer_button_vm;
      FrameLayout dialerButtonVm = rootView.findViewById(id);
      if (dialerButtonVm == null) {
        break missingId;
      }

      id = R.id.dialer_button_vm_icon;
      ImageView dialerButtonVmIcon = rootView.findViewById(id);
      if (dialerButtonVmIcon == null) {
        break missingId;
      }

      // The remaining ids cover the input row and its helpers. The root cast to LinearLayout
      // happens only after all of them, so a root of another type throws ClassCastException only
      // when every child is present.
      id = R.id.dialer_clear;
      ImageView dialerClear = rootView.findViewById(id);
      if (dialerClear == null) {
        break missingId;
      }

      id = R.id.dialer_dummy_focus;
      View dialerDummyFocus = rootView.findViewById(id);
      if (dialerDummyFocus == null) {
        break missingId;
      }

      id = R.id.dialer_edit;
      EditText dialerEdit = rootView.findViewById(id);
      if (dialerEdit == null) {
        break missingId;
      }

      id = R.id.dialer_grid_input_row;
      RelativeLayout dialerGridInputRow = rootView.findViewById(id);
      if (dialerGridInputRow == null) {
        break missingId;
      }

      id = R.id.dialer_separator;
      View dialerSeparator = rootView.findViewById(id);
      if (dialerSeparator == null) {
        break missingId;
      }

      id = R.id.phone_backspace_icon;
      ImageView phoneBackspaceIcon = rootView.findViewById(id);
      if (phoneBackspaceIcon == null) {
        break missingId;
      }

      return new DialerGridBinding((LinearLayout) rootView, dialerButton0, dialerButton1,
          dialerButton2, dialerButton3, dialerButton4, dialerButton5, dialerButton6,
          dialerButton7, dialerButton8, dialerButton9, dialerButtonAsterisk,
          dialerButtonAsteriskIcon, dialerButtonBackspace, dialerButtonDial, dialerButtonDialIcon,
          dialerButtonHash, dialerButtonHashIcon, dialerButtonVm, dialerButtonVmIcon, dialerClear,
          dialerDummyFocus, dialerEdit, dialerGridInputRow, dialerSeparator, phoneBackspaceIcon);
    }
    // getResourceName maps id to package:type/entry form. For example, a missing backspace frame
    // gives a message ending in id/dialer_button_backspace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
