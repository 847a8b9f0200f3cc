package com.lanvino.common.controller.settings.core

/** Told when Settings.owner changes. */
fun interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}
