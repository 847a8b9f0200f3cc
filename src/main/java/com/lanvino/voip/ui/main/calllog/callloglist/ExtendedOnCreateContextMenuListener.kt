package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.ContextMenu

/** Fills the context menu of the call log row at [position]. */
fun interface ExtendedOnCreateContextMenuListener {
    fun onCreateContextMenu(menu: ContextMenu, position: Int)
}
