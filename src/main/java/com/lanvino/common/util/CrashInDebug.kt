/*
 * Reports bugs and unexpected exceptions by logging them, recording them in in-memory lists and
 * sending them to Crashlytics as non-fatal issues. An exception is thrown only when the prerelease
 * brand setting is on and inTests is false. init must run first to read that setting; until then
 * prerelease stays false and nothing is thrown.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.crashlytics.Crashlytics
import kotlin.jvm.JvmStatic

object CrashInDebug {
    val bugs = mutableListOf<String>()
    val throwables = mutableListOf<Throwable>()
    private var prerelease = false
    var inTests = false

    fun init(settings: ISettingsReader<ESetting>) {
        prerelease = settings.getBool(ESetting.PrereleaseBrand)
    }

    private val explode: Boolean
        get() {
            return !inTests && prerelease
        }

    @JvmStatic
    fun bug(tag: String?, message: String?) {
        Log.e(tag, message)
        // A null message is recorded as an empty string.
        bugs.add(message ?: "")
        Crashlytics.logNonFatalIssue(tag ?: "", message ?: "")
        if (explode) {
            throw RuntimeException("$tag $message")
        }
    }

    @JvmStatic
    fun unexpectedException(tag: String?, message: String?, t: Throwable?) {
        Log.e(tag, message)
        // With a null throwable only the log line is written; nothing is recorded, reported or
        // thrown.
        t?.run {
            throwables.add(t)
            Crashlytics.logNonFatalException(t)
            if (explode) {
                throw t
            }
        }
    }
}
