/*
 * Stateless helpers that answer Android questions about threads, window modes, orientation, system
 * dimensions, locale, resources, clipboard, HTML text and screen size. Each call reads only the
 * Context, Activity or View it is given, and @JvmStatic lets Java call them without INSTANCE.
 */
package com.lanvino.common.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.text.HtmlCompat
import java.io.InputStream
import java.util.Locale

object AndroidUtils {

    /**
     * A background thread without a Looper gets null from myLooper, so it is reported as not main.
     */
    @JvmStatic fun isThisMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Picture-in-picture and multi-window queries exist only from API 24 (N); older devices report
     * false.
     */
    @JvmStatic fun isInPictureInPictureMode(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode

    @JvmStatic fun isInMultiWindowMode(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    @JvmStatic fun isLandscape(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic fun getStatusBarHeight(activity: Activity): Int = systemDimension(activity, "status_bar_height")

    @JvmStatic fun getNavigationBarHeight(activity: Activity): Int = systemDimension(activity, "navigation_bar_height")

    /**
     * Looks up the platform's dimension resource by name at runtime. getIdentifier returns 0 when
     * the name is unknown, which yields 0 instead of an exception.
     */
    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic fun getDrawable(context: Context, id: Int): Drawable? = AppCompatResources.getDrawable(context, id)

    /**
     * The first entry of the configuration's locale list, the user's most preferred locale.
     */
    @JvmStatic fun getCurrentLocale(context: Context): Locale = context.resources.configuration.locales[0]

    @JvmStatic fun openRawResource(context: Context, id: Int): InputStream = context.resources.openRawResource(id)

    /**
     * Reads at most one byte and closes the stream through use; -1 on the first read means the
     * resource has no content.
     */
    @JvmStatic fun isRawResourceEmpty(context: Context, id: Int): Boolean = openRawResource(context, id).use { it.read() == -1 }

    @JvmStatic fun copyTextToClipboard(context: Context, text: String?, label: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    @JvmStatic fun setHtml(textView: TextView, html: String) {
        textView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /** The same padding on all four sides. */
    @JvmStatic fun setPadding(view: View, padding: Int) = view.setPadding(padding, padding, padding, padding)

    object Screen {
        // The smallest screen width in dp, 600 or more, is the tablet threshold, so rotation does
        // not change the answer.
        @JvmStatic fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

        /** Size of the whole display in pixels, system bars included. */
        @Suppress("DEPRECATION")
        @JvmStatic fun getScreenSize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }
    }
}
