package com.lanvino.common.ui

import android.os.Looper

/** Dialogs are made on the main thread only. */
object CreateDialogThreadCheck {
    @JvmStatic fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("A dialog was created on thread ${Thread.currentThread().name}, not on the main thread")
        }
    }
}
