package com.lanvino.common.controller.settings.core.utils

import com.lanvino.common.util.Log

/** The settings system's log lines, tagged "Settings:<tag>". */
object SettingsLog {
    @JvmStatic fun i(tag: String, message: String) = Log.i("Settings:$tag", message)
    @JvmStatic fun w(tag: String, message: String) = Log.w("Settings:$tag", message)
    @JvmStatic fun e(tag: String, message: String) = Log.e("Settings:$tag", message)

    /** An owner as shown: the default owner ("", the Application settings') by a name. */
    @JvmStatic fun getOwnerDisplayStr(owner: String) = owner.ifEmpty { "<default>" }
}
