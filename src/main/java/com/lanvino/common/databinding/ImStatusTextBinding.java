/*
 * Wraps a layout whose root is itself the status TextView, so bind needs no child lookups and just
 * casts the root.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class ImStatusTextBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView imItemStatusText;

    private ImStatusTextBinding(@NonNull TextView rootView, @NonNull TextView imItemStatusText) {
        this.rootView = rootView;
        this.imItemStatusText = imItemStatusText;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ImStatusTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImStatusTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.im_status_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImStatusTextBinding bind(@NonNull View rootView) {
        // Checked explicitly because casting null succeeds in Java, so without this check a null
        // root would be stored in both fields.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root must be a TextView; any other view type fails this cast with
        // ClassCastException.
        TextView imItemStatusText = (TextView) rootView;

        // rootView and imItemStatusText are the same object, so getRoot() and the field always
        // refer to one view.
        return new ImStatusTextBinding(imItemStatusText, imItemStatusText);
    }
}
