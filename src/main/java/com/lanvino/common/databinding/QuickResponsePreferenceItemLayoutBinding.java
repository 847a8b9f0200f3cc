/*
 * Wraps a quick response preference row whose root RelativeLayout doubles as the item container
 * and holds a remove button image and the response text. bind takes the container straight from
 * the root, then looks up the two children by id. It returns the binding only if both exist and
 * otherwise throws a NullPointerException naming the missing id.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class QuickResponsePreferenceItemLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout quickResponseItemContainter;

    @NonNull
    public final ImageView quickResponseRemoveButton;

    @NonNull
    public final TextView quickResponseText;

    private QuickResponsePreferenceItemLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout quickResponseItemContainter,
            @NonNull ImageView quickResponseRemoveButton, @NonNull TextView quickResponseText) {
        this.rootView = rootView;
        this.quickResponseItemContainter = quickResponseItemContainter;
        this.quickResponseRemoveButton = quickResponseRemoveButton;
        this.quickResponseText = quickResponseText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static QuickResponsePreferenceItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static QuickResponsePreferenceItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.quick_response_preference_item_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static QuickResponsePreferenceItemLayoutBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id and is reported if that view is missing.
        int id;
        missingId: {
            // The container is the root itself, not a lookup, so it can never be reported missing.
            // A root that is not a RelativeLayout fails here with ClassCastException before any id
            // is checked.
            RelativeLayout quickResponseItemContainter = (RelativeLayout) rootView;

            // The remove button is checked first, so if both children are absent the message names
            // the remove button.
            id = R.id.quick_response_remove_button;
            ImageView quickResponseRemoveButton = rootView.findViewById(id);
            if (quickResponseRemoveButton == null) {
                break missingId;
            }

            id = R.id.quick_response_text;
            TextView quickResponseText = rootView.findViewById(id);
            if (quickResponseText == null) {
                break missingId;
            }

            // The root is passed both as rootView and as the container, so getRoot() and
            // quickResponseItemContainter are the same view.
            return new QuickResponsePreferenceItemLayoutBinding((RelativeLayout) rootView,
                    quickResponseItemContainter, quickResponseRemoveButton, quickResponseText);
        }
        // id is always assigned before any break, since the only breaks follow the two lookups.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
