package com.lanvino.common.uiframework.branding

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Paints a toolbar: its background in the colour setting (or the given colour), and its title, navigation icon,
 * overflow icon and menu item icons in the contrast colour, except the menu items whose ids are excluded.
 */
class ColorToolbarImpl(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    private val settings: Settings,
    private val coloring: Coloring
) {

    fun colorToolbar(toolbar: Toolbar, colorSetting: ESetting, color: Optional<Int>, excludeMenuItemIds: List<Int>) {
        val background = color.asNullable() ?: Coloring.decodeColor(settings.getStr(colorSetting))
        val onToolbar = Coloring.getContrastColor(background)
        toolbar.setBackgroundColor(background)
        toolbar.setTitleTextColor(onToolbar)
        toolbar.setSubtitleTextColor(onToolbar)
        toolbar.navigationIcon?.let { toolbar.navigationIcon = coloring.colorDrawable(it, onToolbar) }
        toolbar.overflowIcon?.let { toolbar.overflowIcon = coloring.colorDrawable(it, onToolbar) }
        for (index in 0 until toolbar.menu.size()) {
            val item = toolbar.menu.getItem(index)
            if (item.itemId !in excludeMenuItemIds) {
                item.icon?.let { item.icon = coloring.colorDrawable(it, onToolbar) }
            }
        }
    }
}
