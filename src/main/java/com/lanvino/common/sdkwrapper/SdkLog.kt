package com.lanvino.common.sdkwrapper

import com.lanvino.common.util.Log

/** Logs what the SDK hands to the app. */
object SdkLog {
    private const val TAG = "SdkLog"

    @JvmStatic
    fun logArgs(vararg args: Any?) = Log.d(TAG, args.joinToString())
}
