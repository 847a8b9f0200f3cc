package com.lanvino.common.customelements.internal.views.undo

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.R

/** The undo bar of an activity: a message and an Undo button. UndoActionHandler drives it. */
class UndoActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface UndoActionListener {
        fun onUndoClicked()

        /** The bar went away without undo: the action is final. */
        fun onUndoHidden()
    }

    val message = TextView(context)
    val undoButton = Button(context).apply { setText(R.string.tUndo) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(undoButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
    }
}
