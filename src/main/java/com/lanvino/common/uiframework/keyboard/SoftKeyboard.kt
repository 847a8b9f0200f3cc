package com.lanvino.common.uiframework.keyboard

import android.view.WindowManager
import com.lanvino.common.uiframework.screens.AbstractScreen

/**
 * How the soft keyboard treats a resumed screen: the window is resized to stay above the keyboard, unless the
 * screen should stay under it (shouldStayUnderKeyboard). detach puts back the window's previous mode.
 */
class SoftKeyboard(private val screen: AbstractScreen<*, *>) {

    private var previousMode: Int? = null

    fun attach() {
        val window = screen.activity.window
        previousMode = window.attributes.softInputMode
        val adjust = if (screen.shouldStayUnderKeyboard()) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        window.setSoftInputMode((window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or adjust)
    }

    fun detach() {
        val mode = previousMode ?: return
        previousMode = null
        screen.activity.window.setSoftInputMode(mode)
    }
}
