package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement

/** The visibility of GUI elements, from the GuiVisibilities setting; an unlisted element is Visible. */
class GuiVisibilityStore(private val settings: Settings) {

    val guiVisibilities: MutableMap<EGuiElement, EGuiVisibility>?
        get() = settings.getMap(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java)

    fun getGuiVisibility(guiElement: EGuiElement): EGuiVisibility =
        guiVisibilities?.get(guiElement) ?: EGuiVisibility.Visible
}
