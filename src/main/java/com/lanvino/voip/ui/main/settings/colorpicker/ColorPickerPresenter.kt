/*
 * Reads and writes the colour settings and tells subscribers each time they change. data decodes
 * every colour setting's stored string on each access. saveColor and resetColorsToDefaultValues
 * write first and then fire COLORS_CHANGED.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/** The brand colours (the Color* settings): listed, changed one by one, or all reset to the branding's. */
class ColorPickerPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum { COLORS_CHANGED }

    class Item(val color: Int, val colorSetting: ESetting)

    private val settings get() = BriaGraph.settings

    val data: List<Item> get() = colorSettings.map { Item(Coloring.decodeColor(settings.getStr(it)), it) }

    fun saveColor(setting: ESetting, color: Int) {
        // Written as eight hex digits with alpha first; for example, opaque red 0xFFFF0000 becomes
        // #FFFF0000.
        settings.set(setting, "#%08X".format(color))
        firePresenterEvent(Events.COLORS_CHANGED)
    }

    fun resetColorsToDefaultValues() {
        val defaults = SettingDefaults.get(context)
        colorSettings.forEach { settings.set(it, defaults.getStr(it)) }
        firePresenterEvent(Events.COLORS_CHANGED)
    }

    private companion object {
        /**
         * Every setting whose name starts with Color, in enum order, which is also the order of
         * the rows.
         */
        val colorSettings = ESetting.entries.filter { it.name.startsWith("Color") }
    }
}
