/*
 * Wraps the thumbnail message item layout, whose FrameLayout root holds a container, an avatar,
 * the thumbnail image, a mask image and the participant name text. Both inflate overloads end in
 * bind, which finds the five children by id in a fixed order. bind builds the binding only if all
 * five are present; otherwise it throws a NullPointerException naming the first id it could not
 * find.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Callers reach the views only through these final fields or getRoot, since construction is
 * private to bind.
 */
public final class ImMessageItemThumbnailBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout imMessageItemContainer;

    @NonNull
    public final CircleImageView imMessageItemThumbnailAvatar;

    @NonNull
    public final ImageView imMessageItemThumbnailImage;

    @NonNull
    public final ImageView imMessageItemThumbnailMask;

    @NonNull
    public final TextView imMessageItemThumbnailParticipantName;

    private ImMessageItemThumbnailBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout imMessageItemContainer,
            @NonNull CircleImageView imMessageItemThumbnailAvatar,
            @NonNull ImageView imMessageItemThumbnailImage,
            @NonNull ImageView imMessageItemThumbnailMask,
            @NonNull TextView imMessageItemThumbnailParticipantName) {
        this.rootView = rootView;
        this.imMessageItemContainer = imMessageItemContainer;
        this.imMessageItemThumbnailAvatar = imMessageItemThumbnailAvatar;
        this.imMessageItemThumbnailImage = imMessageItemThumbnailImage;
        this.imMessageItemThumbnailMask = imMessageItemThumbnailMask;
        this.imMessageItemThumbnailParticipantName = imMessageItemThumbnailParticipantName;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImMessageItemThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImMessageItemThumbnailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params, but the inflater never attaches. Attachment, if
        // requested, happens next, and a null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.im_message_item_thumbnail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImMessageItemThumbnailBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id and is reported if that view is missing.
        int id;
        // The labeled block lets all five checks share one error path, and each break carries the
        // id last assigned out to it.
        missingId: {
            id = R.id.im_message_item_container;
            // In a successful bind this container is a view below the root, not the root itself,
            // because the root must be a FrameLayout.
            LinearLayout imMessageItemContainer = rootView.findViewById(id);
            if (imMessageItemContainer == null) {
                break missingId;
            }

            id = R.id.im_message_item_thumbnail_avatar;
            CircleImageView imMessageItemThumbnailAvatar = rootView.findViewById(id);
            if (imMessageItemThumbnailAvatar == null) {
                break missingId;
            }

            id = R.id.im_message_item_thumbnail_image;
            ImageView imMessageItemThumbnailImage = rootView.findViewById(id);
            if (imMessageItemThumbnailImage == null) {
                break missingId;
            }

            id = R.id.im_message_item_thumbnail_mask;
            ImageView imMessageItemThumbnailMask = rootView.findViewById(id);
            if (imMessageItemThumbnailMask == null) {
                break missingId;
            }

            id = R.id.im_message_item_thumbnail_participant_name;
            TextView imMessageItemThumbnailParticipantName = rootView.findViewById(id);
            if (imMessageItemThumbnailParticipantName == null) {
                break missingId;
            }

            // The root must be a FrameLayout; any other root type fails this cast with
            // ClassCastException, even after all lookups succeed.
            return new ImMessageItemThumbnailBinding((FrameLayout) rootView, imMessageItemContainer,
                    imMessageItemThumbnailAvatar, imMessageItemThumbnailImage, imMessageItemThumbnailMask, imMessageItemThumbnailParticipantName);
        }
        // If, say, only the mask is missing, the first three lookups pass, id becomes
        // R.id.im_message_item_thumbnail_mask, and its resource name is what the message reports.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
