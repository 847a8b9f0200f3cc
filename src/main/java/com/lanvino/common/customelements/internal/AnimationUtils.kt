package com.lanvino.common.customelements.internal

import android.os.Bundle
import android.view.View

/** Slides views up out of sight and back down. */
object AnimationUtils {
    /** Option of animateViewUp: make the view invisible once it has slid away. */
    const val FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION"
    private const val DURATION_MS = 200L

    /** Slides [view] to the vertical offset [toY] (e.g. minus its height). */
    fun animateViewUp(view: View, toY: Int, options: Bundle) {
        val makeInvisible = options.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false)
        view.animate().translationY(toY.toFloat()).setDuration(DURATION_MS)
            .withEndAction { if (makeInvisible) view.visibility = View.INVISIBLE }
    }

    /** Slides [view] from the vertical offset [fromY] back to its place. */
    fun animateViewDown(view: View, fromY: Int) {
        view.translationY = fromY.toFloat()
        view.animate().translationY(0f).setDuration(DURATION_MS)
    }
}
