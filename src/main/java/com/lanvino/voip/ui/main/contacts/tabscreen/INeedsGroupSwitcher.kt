package com.lanvino.voip.ui.main.contacts.tabscreen

/** A tab screen that shows its list grouped or flat, switched from the contacts screen's menu. */
interface INeedsGroupSwitcher {
    val isGrouped: Boolean
    fun toggle()
}
