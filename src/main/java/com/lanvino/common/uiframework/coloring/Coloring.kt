package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.core.graphics.ColorUtils
import com.lanvino.common.util.Log

/**
 * Colours of the branding: the colour settings hold "#RRGGBB" / "#AARRGGBB" strings. Drawables are tinted in place
 * (a mutated copy of the same class, so a BitmapDrawable stays one).
 */
class Coloring {

    fun colorDrawable(drawable: Drawable, color: Int): Drawable =
        drawable.mutate().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }

    /** The drawable in [color], and in [pressedColor] while pressed. */
    fun createStateListDrawable(drawable: Drawable, color: Int, pressedColor: Int): Drawable {
        val pressed = drawable.constantState?.newDrawable() ?: drawable
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), colorDrawable(pressed, pressedColor))
            addState(intArrayOf(), colorDrawable(drawable, color))
        }
    }

    companion object {
        private const val TAG = "Coloring"
        private const val SHADE = 0.2f

        /** A colour setting's value as a colour; a value that is not a colour gives black. */
        @JvmStatic
        fun decodeColor(color: String?): Int = try {
            Color.parseColor(color!!.trim())
        } catch (e: RuntimeException) {
            Log.e(TAG, "Not a colour: $color")
            Color.BLACK
        }

        /** 20 % towards black, e.g. for the status bar above a toolbar of [color]. */
        @JvmStatic
        fun darkenColor(color: Int): Int = ColorUtils.blendARGB(color, Color.BLACK, SHADE)

        /** 20 % towards white, e.g. for a pressed state. */
        @JvmStatic
        fun lightenColor(color: Int): Int = ColorUtils.blendARGB(color, Color.WHITE, SHADE)

        /** Black or white, whichever reads better on [color]. */
        @JvmStatic
        fun getContrastColor(color: Int): Int =
            if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
    }
}
