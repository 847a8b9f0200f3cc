package com.lanvino.common.util

/**
 * Writes straight to logcat, for code that runs before [Log] is configured.
 */
object AndroidLog {
    @JvmStatic fun d(tag: String?, message: String?) {
        android.util.Log.d(tag, message ?: "null")
    }
}
