package com.lanvino.common.customelements.internal.views

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet

/** The screens' toolbar; its state can be saved and restored by the screen that owns it. */
class Toolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.Toolbar(context, attrs) {

    public override fun onSaveInstanceState(): Parcelable? = super.onSaveInstanceState()

    public override fun onRestoreInstanceState(state: Parcelable?) = super.onRestoreInstanceState(state)
}
