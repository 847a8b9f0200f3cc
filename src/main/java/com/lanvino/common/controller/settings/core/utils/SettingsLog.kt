package com.lanvino.common.controller.settings.core.utils

import com.lanvino.common.util.Log

/** The settings system's log lines, tagged "Settings:<tag>". */
object SettingsLog {
    @JvmStatic fun i(tag: String, message: String) = Log.i("Settings:$tag", message)
    @JvmStatic fun w(tag: String, message: String) = Log.w("Settings:$tag", message)
    @JvmStatic fun e(tag: String, message: String) = Log.e("Settings:$tag", message)
}
