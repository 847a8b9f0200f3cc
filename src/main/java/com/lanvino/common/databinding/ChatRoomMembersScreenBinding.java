/*
 * Wraps the chat room members screen layout and exposes typed, non-null fields for its progress
 * bar, add-member button, info text, member list, search view and toolbar container. Callers
 * either inflate the layout through one of the two inflate overloads, both of which end in bind,
 * or pass an already inflated view straight to bind. bind looks up each child by id in a fixed
 * order. It throws a NullPointerException naming the first one it cannot find, so a successfully
 * built instance always holds every view.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;
import com.lanvino.common.uireusable.CustomSearchView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Instances come only from bind, since the constructor is private, and the fields are set once and
 * never reassigned.
 */
public final class ChatRoomMembersScreenBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ProgressBar chatRoomMembersProgressBar;

    @NonNull
    public final FloatingActionButton chatRoomMembersScreenAddMember;

    @NonNull
    public final TextView chatRoomMembersScreenInfo;

    @NonNull
    public final RecyclerView chatRoomMembersScreenRecyclerView;

    @NonNull
    public final CustomSearchView chatRoomMembersScreenSearchView;

    @NonNull
    public final FrameLayout chatRoomMembersToolbarContainer;

    private ChatRoomMembersScreenBinding(@NonNull ConstraintLayout rootView,
            @NonNull ProgressBar chatRoomMembersProgressBar,
            @NonNull FloatingActionButton chatRoomMembersScreenAddMember,
            @NonNull TextView chatRoomMembersScreenInfo,
            @NonNull RecyclerView chatRoomMembersScreenRecyclerView,
            @NonNull CustomSearchView chatRoomMembersScreenSearchView,
            @NonNull FrameLayout chatRoomMembersToolbarContainer) {
        this.rootView = rootView;
        this.chatRoomMembersProgressBar = chatRoomMembersProgressBar;
        this.chatRoomMembersScreenAddMember = chatRoomMembersScreenAddMember;
        this.chatRoomMembersScreenInfo = chatRoomMembersScreenInfo;
        this.chatRoomMembersScreenRecyclerView = chatRoomMembersScreenRecyclerView;
        this.chatRoomMembersScreenSearchView = chatRoomMembersScreenSearchView;
        this.chatRoomMembersToolbarContainer = chatRoomMembersToolbarContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChatRoomMembersScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ChatRoomMembersScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the inflater can build layout params from it. attachToParent is
        // forced false here so that attaching happens explicitly below and the returned view is
        // always the layout root rather than the parent.
        View root = inflater.inflate(R.layout.chat_room_members_screen, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ChatRoomMembersScreenBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id and is reported if that view is missing.
        int id;
        // Any failed lookup breaks out of this labeled block to the error path below, so reaching
        // the return inside it means all six views were found.
        missingId: {
            id = R.id.chat_room_members_progress_bar;
            // findViewById searches rootView and its descendants, so a view with this id anywhere
            // in the inflated tree satisfies the lookup.
            ProgressBar chatRoomMembersProgressBar = rootView.findViewById(id);
            if (chatRoomMembersProgressBar == null) {
                break missingId;
            }

            id = R.id.chat_room_members_screen_add_member;
            FloatingActionButton chatRoomMembersScreenAddMember = rootView.findViewById(id);
            if (chatRoomMembersScreenAddMember == null) {
                break missingId;
            }

            id = R.id.chat_room_members_screen_info;
            TextView chatRoomMembersScreenInfo = rootView.findViewById(id);
            if (chatRoomMembersScreenInfo == null) {
                break missingId;
            }

            id = R.id.chat_room_members_screen_recycler_view;
            RecyclerView chatRoomMembersScreenRecyclerView = rootView.findViewById(id);
            if (chatRoomMembersScreenRecyclerView == null) {
                break missingId;
            }

            id = R.id.chat_room_members_screen_search_view;
            CustomSearchView chatRoomMembersScreenSearchView = rootView.findViewById(id);
            if (chatRoomMembersScreenSearchView == null) {
                break missingId;
            }

            id = R.id.chat_room_members_toolbar_container;
            FrameLayout chatRoomMembersToolbarContainer = rootView.findViewById(id);
            if (chatRoomMembersToolbarContainer == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws ClassCastException rather
            // than the missing-view error.
            return new ChatRoomMembersScreenBinding((ConstraintLayout) rootView,
                    chatRoomMembersProgressBar, chatRoomMembersScreenAddMember, chatRoomMembersScreenInfo, chatRoomMembersScreenRecyclerView, chatRoomMembersScreenSearchView, chatRoomMembersToolbarContainer);
        }
        // Turns the numeric id into its resource name. For example, if only the search view is
        // absent, the first four lookups succeed, id holds
        // R.id.chat_room_members_screen_search_view, and the message ends with that view's full
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
