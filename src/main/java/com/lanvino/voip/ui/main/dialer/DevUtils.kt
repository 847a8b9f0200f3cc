package com.lanvino.voip.ui.main.dialer

import android.app.Activity
import com.lanvino.common.debugging.FeatureSwitcherDialog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * Developer codes typed on the dial pad. "##338##" ("dev") turns developer mode on for this run; in developer mode
 * "##3328##" ("feat") opens the feature switches. [lastMessage] tells what the last accepted code did ("" for none).
 */
object DevUtils {
    private const val CODE_DEV_MODE = "##338##"
    private const val CODE_FEATURES = "##3328##"

    var lastMessage = ""
        private set

    /** True when [text] is a developer code, which is then carried out. */
    @Suppress("UNUSED_PARAMETER")
    fun react(text: String, activity: Activity, goTo: (IScreenEnum) -> Any?): Boolean {
        val clientConfig = BriaGraph.clientConfig
        when {
            text == CODE_DEV_MODE -> {
                clientConfig.allowDevMode()
                lastMessage = "Developer mode is on"
            }
            text == CODE_FEATURES && clientConfig.isDebugMode -> {
                FeatureSwitcherDialog(activity).show()
                lastMessage = ""
            }
            else -> return false
        }
        return true
    }
}
