package com.lanvino.common.uireusable

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.coloring.Coloring
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The badge on the hamburger (drawer) button: shown while an item of the drawer carries one. [drawerBadges] gives
 * the content description of the drawer's badge, or null while there is none.
 */
class HamburgerMenuBadge(drawerBadges: Flow<String?>) {

    sealed class Descriptor {
        object None : Descriptor()
        data class Some(val contentDescription: String) : Descriptor()
    }

    val flow: Flow<Descriptor> = drawerBadges
        .map { if (it == null) Descriptor.None else Descriptor.Some(it) }
        .distinctUntilChanged()

    companion object {
        /** The badged hamburger icon that reads on the toolbar: light on a dark toolbar or under the dark theme. */
        fun getIconWithBadge(settings: Settings, dark: Boolean): Int {
            val onToolbar = Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar)))
            return if (dark || onToolbar == android.graphics.Color.WHITE) R.drawable.ic_menu_badge_light
            else R.drawable.ic_menu_badge_dark
        }
    }
}
