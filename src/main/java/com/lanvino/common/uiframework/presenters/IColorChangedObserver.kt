package com.lanvino.common.uiframework.presenters

import com.lanvino.common.controller.settings.ESetting

/** Told, on the main thread, which colour settings changed. */
interface IColorChangedObserver {
    fun onColorsChanged(colorSettings: Set<@JvmSuppressWildcards ESetting>)
}
