package com.lanvino.common.modules.glide

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide

/** The app's way into Glide: requests tied to the lifecycle of what they are made for. */
object GlideApp {

    @JvmStatic
    fun with(context: Context) = GlideRequests(Glide.with(context))

    @JvmStatic
    fun with(view: View) = GlideRequests(Glide.with(view))

    @JvmStatic
    fun get(context: Context): Glide = Glide.get(context)
}
