package com.lanvino.common.customelements.internal.views.undo

import android.view.View

/**
 * Shows the activity's undo bar for an action that can be taken back: Undo tells the listener onUndoClicked; when
 * the bar goes away otherwise (its time is up, or it is hidden for the next action) the listener hears onUndoHidden.
 */
class UndoActionHandler(private val view: UndoActionView) {

    private var listener: UndoActionView.UndoActionListener? = null
    private val timeUp = Runnable { hide(true) }

    init {
        view.undoButton.setOnClickListener {
            val undone = listener
            hide(false)
            undone?.onUndoClicked()
        }
    }

    fun bringToFront(): UndoActionHandler {
        view.bringToFront()
        return this
    }

    fun isHidden() = view.visibility != View.VISIBLE

    /** Hides the bar; with [notify] the listener is told the action can no longer be undone. */
    fun hide(notify: Boolean) {
        view.removeCallbacks(timeUp)
        view.visibility = View.GONE
        val hidden = listener
        listener = null
        if (notify) hidden?.onUndoHidden()
    }

    fun setMessageText(resId: Int): UndoActionHandler {
        view.message.setText(resId)
        return this
    }

    fun setListener(listener: UndoActionView.UndoActionListener): UndoActionHandler {
        this.listener = listener
        return this
    }

    /** Shows the bar for [seconds], then hides it. */
    fun show(seconds: Int) {
        view.removeCallbacks(timeUp)
        view.visibility = View.VISIBLE
        view.postDelayed(timeUp, seconds * 1000L)
    }

    fun onDestroy() {
        view.removeCallbacks(timeUp)
        listener = null
    }
}
