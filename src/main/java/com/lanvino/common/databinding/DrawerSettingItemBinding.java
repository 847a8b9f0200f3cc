/*
 * Wraps one drawer setting row layout and exposes its icon, title, badge icon and badge text as
 * non-null typed fields. The static inflate methods create the row view and hand it to bind. bind
 * looks up the four children in order and either returns a binding holding them all or throws a
 * NullPointerException naming the first absent id.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

public final class DrawerSettingItemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView drawerSettingItemBadgeIcon;

    @NonNull
    public final TextView drawerSettingItemBadgeText;

    @NonNull
    public final ImageView drawerSettingItemIcon;

    @NonNull
    public final TextView drawerSettingItemTitle;

    private DrawerSettingItemBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView drawerSettingItemBadgeIcon,
            @NonNull TextView drawerSettingItemBadgeText, @NonNull ImageView drawerSettingItemIcon,
            @NonNull TextView drawerSettingItemTitle) {
        this.rootView = rootView;
        this.drawerSettingItemBadgeIcon = drawerSettingItemBadgeIcon;
        this.drawerSettingItemBadgeText = drawerSettingItemBadgeText;
        this.drawerSettingItemIcon = drawerSettingItemIcon;
        this.drawerSettingItemTitle = drawerSettingItemTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DrawerSettingItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DrawerSettingItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the row's layout params be resolved against it. Attaching is
        // left to the check below, so the returned root is the row itself.
        View root = inflater.inflate(R.layout.drawer_setting_item, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, since addView is called on it with no
            // null check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DrawerSettingItemBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id and is reported if that view is missing.
        int id;
        // Each failed lookup jumps past the return to the error path. The lookup order therefore
        // decides which missing id gets reported when several are absent; here the badge icon is
        // checked first.
        missingId: {
            id = R.id.drawer_setting_item_badge_icon;
            ImageView drawerSettingItemBadgeIcon = rootView.findViewById(id);
            if (drawerSettingItemBadgeIcon == null) {
                break missingId;
            }

            id = R.id.drawer_setting_item_badge_text;
            TextView drawerSettingItemBadgeText = rootView.findViewById(id);
            if (drawerSettingItemBadgeText == null) {
                break missingId;
            }

            id = R.id.drawer_setting_item_icon;
            ImageView drawerSettingItemIcon = rootView.findViewById(id);
            if (drawerSettingItemIcon == null) {
                break missingId;
            }

            id = R.id.drawer_setting_item_title;
            TextView drawerSettingItemTitle = rootView.findViewById(id);
            if (drawerSettingItemTitle == null) {
                break missingId;
            }

            // The row root must be a ConstraintLayout, or this cast throws ClassCastException.
            return new DrawerSettingItemBinding((ConstraintLayout) rootView,
                    drawerSettingItemBadgeIcon, drawerSettingItemBadgeText, drawerSettingItemIcon, drawerSettingItemTitle);
        }
        // getResourceName gives the full package:type/entry name of the id, which is appended to
        // the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
