package com.lanvino.common.uiframework.screens

import android.os.Bundle
import android.view.ViewGroup
import com.lanvino.common.util.Log

/**
 * Moves between the screens of one container: one screen at a time, "up" being the parent its descriptor names.
 * [bundle] is given to the screen navigated to (onCreate for a new one, onNewConfig if it is already there).
 */
class ScreenFlow(private val screenManager: ScreenManager, private val container: ViewGroup, private val bundle: Bundle?) {

    fun goTo(target: IScreenEnum) {
        val current = screenManager.getScreenIn(container)
        if (current?.descriptor == target) {
            current.onNewConfig(bundle)
            return
        }
        if (current != null) screenManager.synchronousHide(current, container)
        screenManager.synchronousShow(target, container, null, bundle)
    }

    /** To the parent of the screen shown; nothing when it has none. */
    fun goUp() {
        val parent = screenManager.getScreenIn(container)?.parent
        if (parent == null) {
            Log.w(TAG, "No screen to go up to")
            return
        }
        goTo(parent)
    }

    private companion object {
        const val TAG = "ScreenFlow"
    }
}
