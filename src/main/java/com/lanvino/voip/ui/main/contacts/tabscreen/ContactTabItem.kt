package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.contacts.ContactTabManager

/**
 * One tab of the contacts screen: its name (or icon, [drawable] when not 0), its screen and whether it shows.
 * [hasSearchFromMenu]: the menu offers search; a directory of remote contacts ([searchEnabled]) opens search at once,
 * and one that shows nothing without a query ([searchRequired]) clears it when search closes.
 */
class ContactTabItem(
    val type: ContactTabManager.Tab,
    val textNameId: Int,
    val hasSearchFromMenu: Boolean = true,
    val screen: IScreenEnum,
    var visibility: Boolean = true,
    drawable: Int = 0,
    searchEnabled: Boolean = false,
    searchRequired: Boolean = false,
) {
    val iconTabId = drawable
    val hasRemoteContact = searchEnabled
    val cleanSearchOnClose = searchRequired
}
