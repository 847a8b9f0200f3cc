package com.lanvino.common.controller.settings.gui

/** A row added at run time to a dynamic group of a settings screen. */
class CustomGuiElement(private val parent: IGuiElement) : IGuiElement {
    fun getParent(): IGuiElement = parent
}
