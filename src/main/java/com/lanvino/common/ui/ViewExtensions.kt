package com.lanvino.common.ui

import android.view.View

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

/** A long click runs [action] and is consumed. */
fun View.onLongClick(action: () -> Unit) = setOnLongClickListener { action(); true }

/** Shown, or gone (taking no space). */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

@JvmName("setVisibleOrGone")
fun View.setVisible(visible: Boolean) {
    isVisible = visible
}
