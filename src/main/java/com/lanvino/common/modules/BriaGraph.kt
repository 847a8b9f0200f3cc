package com.lanvino.common.modules

import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.voip.VoipApplication

/**
 * The app's graph: the one instance of each controller, store and helper that the screens and controllers share.
 * Each is created on first use; [application] is set by the Application before anything reads the graph.
 */
object BriaGraph {
    lateinit var application: VoipApplication

    val settings: Settings by lazy { Settings.get(application) }
    val guiVisibilityStore by lazy { GuiVisibilityStore(settings) }
    val rxSettingsOwner by lazy { RxSettingsOwner(settings) }
}
