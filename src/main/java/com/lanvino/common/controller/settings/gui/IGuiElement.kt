package com.lanvino.common.controller.settings.gui

/** An element of a settings screen: a fixed EGuiElement or a CustomGuiElement row. */
interface IGuiElement
