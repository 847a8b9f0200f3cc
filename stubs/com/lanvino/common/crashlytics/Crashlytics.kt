// Stand-in of the crash-report backend for this build: reports go to the device log, nothing is uploaded.
package com.lanvino.common.crashlytics

/** Non-fatal problems the app reports: each is written to logcat under the tag "Crashlytics". */
object Crashlytics {
    private const val TAG = "Crashlytics"

    fun logNonFatalIssue(tag: String, message: String) {
        android.util.Log.w(TAG, "Non-fatal issue [$tag]: $message")
    }

    fun logNonFatalException(t: Throwable) {
        android.util.Log.w(TAG, "Non-fatal exception", t)
    }
}
