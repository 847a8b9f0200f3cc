package com.lanvino.common.util

import android.content.Context

/**
 * Fills the branding placeholders of a text: "%APP_NAME%" becomes the app's label and "%PACKAGE_NAME%" its package
 * name, e.g. "android.resource://%PACKAGE_NAME%/raw/ringtone" or "%APP_NAME% will use mobile data".
 */
object LocalString {
    @JvmStatic fun getBrandedString(context: Context, text: String): String = text
        .replace("%APP_NAME%", context.applicationInfo.loadLabel(context.packageManager).toString())
        .replace("%PACKAGE_NAME%", context.packageName)
}
