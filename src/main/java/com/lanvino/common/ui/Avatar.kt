package com.lanvino.common.ui

import android.widget.ImageView
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.modules.glide.GlideRequests

/** The picture shown for a person: none (the default avatar), a decoded picture, or one to load from a Uri. */
sealed class Avatar {
    object None : Avatar()
    class Bitmap(val bitmap: android.graphics.Bitmap) : Avatar()
    class Uri(val uri: android.net.Uri) : Avatar()

    companion object {
        fun of(bitmap: android.graphics.Bitmap?): Avatar = bitmap?.let { Bitmap(it) } ?: None

        /** The buddy's vCard picture, or none. */
        fun of(buddy: XmppBuddy): Avatar = of(buddy.avatarIcon)
    }
}

/** Glide for this view, or for the application when the view's host is gone. */
fun ImageView.getGlideSafe(): GlideRequests = try {
    GlideApp.with(this)
} catch (e: Exception) {
    GlideApp.with(BriaGraph.application)
}

/** Shows [avatar], with the default avatar while it loads and when it has none or fails. */
fun ImageView.loadAvatar(avatar: Avatar) {
    val model: Any = when (avatar) {
        Avatar.None -> R.drawable.default_avatar
        is Avatar.Bitmap -> avatar.bitmap
        is Avatar.Uri -> avatar.uri
    }
    getGlideSafe().load(model).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(this)
}
