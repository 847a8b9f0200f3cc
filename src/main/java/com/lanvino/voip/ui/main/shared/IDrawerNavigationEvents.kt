package com.lanvino.voip.ui.main.shared

import com.lanvino.common.util.CustomWebTab

/** What the navigation drawer asks of the screen that owns it. */
interface IDrawerNavigationEvents {

    enum class DrawerMenuItem { EXIT, LOG_OUT, SETTINGS, WEBVIEW_LINK }

    /** [tab] is the web page to open, for WEBVIEW_LINK. */
    fun onMenuItemClick(item: DrawerMenuItem, tab: CustomWebTab? = null)

    fun goToPresenceChangeScreen()
}
