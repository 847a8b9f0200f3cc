package com.lanvino.common.customelements.internal.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** A key of the dial pad: its digit (android:text), and an optional icon under it. */
class DialerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val digit: CharSequence = text

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
    }

    fun setIcon(icon: Drawable?) = setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, icon)

    fun setHideText(hide: Boolean) {
        text = if (hide) "" else digit
    }
}
