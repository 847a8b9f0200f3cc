package com.lanvino.common.util

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log. Destinations are bits: [DESTINATION_LOGCAT] writes to android.util.Log, [DESTINATION_FILE] appends to
 * the log file in the app's files folder once [initialize] and [setFileName] have run. Debug, info and in-debug lines
 * are written only while enabled; warnings, errors, bugs and failures always are.
 */
object Log {
    const val DESTINATION_LOGCAT = 1
    const val DESTINATION_FILE = 2

    @Volatile private var enabled = true
    @Volatile private var destinations = DESTINATION_LOGCAT
    @Volatile private var logDir: File? = null
    @Volatile private var fileName: String? = null
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic fun setEnabled(enabled: Boolean) { this.enabled = enabled }
    @JvmStatic fun initialize(context: Context) { logDir = context.filesDir }
    @JvmStatic fun setFileName(name: String) { fileName = name }
    @JvmStatic fun setDestination(destination: Int) { destinations = destination }
    @JvmStatic fun addDestination(destination: Int) { destinations = destinations or destination }

    @JvmStatic fun d(message: String?) = d("Log", message)
    @JvmStatic fun d(tag: String?, message: String?) { if (enabled) println(android.util.Log.DEBUG, tag, message) }
    @JvmStatic fun d(tag: String?, message: String?, t: Throwable?) { if (enabled) println(android.util.Log.DEBUG, tag, withStack(message, t)) }
    @JvmStatic fun i(tag: String?, message: String?) { if (enabled) println(android.util.Log.INFO, tag, message) }
    @JvmStatic fun w(tag: String?, message: String?) = println(android.util.Log.WARN, tag, message)
    @JvmStatic fun w(tag: String?, message: String?, t: Throwable?) = println(android.util.Log.WARN, tag, withStack(message, t))
    @JvmStatic fun e(tag: String?, message: String?) = println(android.util.Log.ERROR, tag, message)
    @JvmStatic fun e(tag: String?, message: String?, t: Throwable?) = println(android.util.Log.ERROR, tag, withStack(message, t))

    /** Something the code holds impossible happened: logged as an error with the caller's stack. */
    @JvmStatic fun bug(tag: String?, message: String?) = e(tag, "BUG: $message" + stackAfterLog(0))
    @JvmStatic fun bug(tag: String?, message: String?, t: Throwable?) = e(tag, "BUG: $message" + stackAfterLog(0), t)

    /** A stream or call failed. */
    @JvmStatic fun fail(tag: String?, t: Throwable?) = e(tag, "FAIL", t)
    @JvmStatic fun fail(tag: String?, message: String?) = e(tag, "FAIL: $message")
    @JvmStatic fun fail(tag: String?, message: String?, t: Throwable?) = e(tag, "FAIL: $message", t)

    /** Detail that is only worth writing while debugging: written at debug level. */
    @JvmStatic fun inDebug(tag: String?, message: String?) = d(tag, message)

    /** Something worth reporting from the field, written as a warning. */
    @JvmStatic fun forTelemetry(tag: String?, message: String?) = w(tag, "TELEMETRY: $message")
    @JvmStatic fun forTelemetry(tag: String?, t: Throwable?) = w(tag, "TELEMETRY", t)

    /** The stack of the code that called the logging method, skipping [skip] more frames, one frame a line. */
    @JvmStatic fun getCallerStackStr(skip: Int): String = stackAfterLog(1 + skip)

    /** The stack below this object's frames, skipping [skip] frames, one frame a line. */
    private fun stackAfterLog(skip: Int): String {
        val frames = Throwable().stackTrace.dropWhile { it.className.startsWith(Log::class.java.name) }.drop(skip)
        return frames.joinToString(separator = "") { "\n    at $it" }
    }

    @JvmStatic fun println(priority: Int, tag: String?, message: String?) {
        val tagText = tag ?: "Log"
        val text = message ?: "null"
        if (destinations and DESTINATION_LOGCAT != 0) {
            android.util.Log.println(priority, tagText, text)
        }
        val dir = logDir
        val name = fileName
        if (destinations and DESTINATION_FILE != 0 && dir != null && name != null) {
            synchronized(this) {
                FileWriter(File(dir, name), true).use { it.write("${timeFormat.format(Date())} $priority $tagText: $text\n") }
            }
        }
    }

    private fun withStack(message: String?, t: Throwable?) =
        if (t == null) message else "$message\n${android.util.Log.getStackTraceString(t)}"
}
