/*
 * Wraps the navigation drawer header layout: avatar, presence icon, own name, own presence note, a
 * toggle arrow and an account list. inflate builds the header view and delegates to bind, which
 * resolves the six children by id in a fixed order. bind returns a binding only when every child
 * exists; otherwise it throws a NullPointerException naming the first missing view. The binding's
 * root is a LinearLayout, and its fields never change after construction.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class HeaderNavigationDrawerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CircleImageView avatarIcon;

    @NonNull
    public final RecyclerView headerNavigationDrawerAccountList;

    @NonNull
    public final ImageButton headerNavigationDrawerArrow;

    @NonNull
    public final TextView headerNavigationDrawerOwnName;

    @NonNull
    public final TextView headerNavigationDrawerOwnPresenceNote;

    @NonNull
    public final ImageView presenceIcon;

    private HeaderNavigationDrawerBinding(@NonNull LinearLayout rootView,
            @NonNull CircleImageView avatarIcon,
            @NonNull RecyclerView headerNavigationDrawerAccountList,
            @NonNull ImageButton headerNavigationDrawerArrow,
            @NonNull TextView headerNavigationDrawerOwnName,
            @NonNull TextView headerNavigationDrawerOwnPresenceNote,
            @NonNull ImageView presenceIcon) {
        this.rootView = rootView;
        this.avatarIcon = avatarIcon;
        this.headerNavigationDrawerAccountList = headerNavigationDrawerAccountList;
        this.headerNavigationDrawerArrow = headerNavigationDrawerArrow;
        this.headerNavigationDrawerOwnName = headerNavigationDrawerOwnName;
        this.headerNavigationDrawerOwnPresenceNote = headerNavigationDrawerOwnPresenceNote;
        this.presenceIcon = presenceIcon;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HeaderNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates the header detached from any parent, so it gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HeaderNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is handled after inflation rather than by the inflater, which keeps the
        // return value the header root instead of the parent.
        View root = inflater.inflate(R.layout.header_navigation_drawer, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent fails here, so callers that attach must
            // supply a parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HeaderNavigationDrawerBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id and is reported if that view is missing.
        int id;
        // Leaving this block through a break is the only way to reach the error path. The id
        // variable then still holds the id of the view just found missing.
        missingId: {
            id = R.id.avatar_icon;
            // The result is assigned to a CircleImageView, so the view carrying this id must be
            // that type or a subclass, or the assignment throws ClassCastException.
            CircleImageView avatarIcon = rootView.findViewById(id);
            if (avatarIcon == null) {
                break missingId;
            }

            id = R.id.header_navigation_drawer_account_list;
            RecyclerView headerNavigationDrawerAccountList = rootView.findViewById(id);
            if (headerNavigationDrawerAccountList == null) {
                break missingId;
            }

            id = R.id.header_navigation_drawer_arrow;
            ImageButton headerNavigationDrawerArrow = rootView.findViewById(id);
            if (headerNavigationDrawerArrow == null) {
                break missingId;
            }

            id = R.id.header_navigation_drawer_own_name;
            TextView headerNavigationDrawerOwnName = rootView.findViewById(id);
            if (headerNavigationDrawerOwnName == null) {
                break missingId;
            }

            id = R.id.header_navigation_drawer_own_presence_note;
            TextView headerNavigationDrawerOwnPresenceNote = rootView.findViewById(id);
            if (headerNavigationDrawerOwnPresenceNote == null) {
                break missingId;
            }

            id = R.id.presence_icon;
            ImageView presenceIcon = rootView.findViewById(id);
            if (presenceIcon == null) {
                break missingId;
            }

            // The root view must be a LinearLayout; any other root type fails here with
            // ClassCastException.
            return new HeaderNavigationDrawerBinding((LinearLayout) rootView, avatarIcon,
                    headerNavigationDrawerAccountList, headerNavigationDrawerArrow, headerNavigationDrawerOwnName, headerNavigationDrawerOwnPresenceNote, presenceIcon);
        }
        // For example, if the account list is absent, the avatar lookup succeeds, id is then set
        // to R.id.header_navigation_drawer_account_list, the break fires, and that id's resource
        // name ends the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
