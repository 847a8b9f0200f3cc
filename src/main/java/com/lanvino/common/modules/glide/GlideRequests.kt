package com.lanvino.common.modules.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/** Glide's requests for one context (activity, view or application): the app's entry to Glide's RequestManager. */
class GlideRequests(private val requestManager: RequestManager) {

    fun asBitmap(): RequestBuilder<Bitmap> = requestManager.asBitmap()

    /** A request for any model Glide loads: a Uri, a file, a URL string, a drawable resource id, a Bitmap. */
    fun load(model: Any?): RequestBuilder<Drawable> = requestManager.load(model)
}
