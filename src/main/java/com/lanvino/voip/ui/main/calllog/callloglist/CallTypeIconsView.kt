package com.lanvino.voip.ui.main.calllog.callloglist

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/** A row of small icons, one per call of a call log group, in the group's order. */
class CallTypeIconsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setCallTypeIcons(icons: List<Int>) {
        removeAllViews()
        icons.forEach { addView(ImageView(context).apply { setImageResource(it) }) }
    }
}
