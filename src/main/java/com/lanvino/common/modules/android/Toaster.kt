/*
 * Shows long toasts through ThreadExecutors.scheduleForegroundWork, either always or only while
 * the observed app state is Foreground. The Int overloads turn a string resource id into text and
 * then hand it to the matching String overload.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.widget.Toast
import com.lanvino.common.util.ThreadExecutors

/**
 * This shows the toast on the calling thread; the Toaster methods instead schedule it through
 * ThreadExecutors.scheduleForegroundWork.
 */
fun toastLong(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

class Toaster(private val context: Context,
              private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable) {

    fun toastLongWhenInForeground(message: Int) {
        val text = context.getString(message)
        toastLongWhenInForeground(text)
    }

    fun toastLongWhenInForeground(message: String) {
        // The state is read when this method is called, not when the scheduled work runs, so a
        // toast already scheduled still appears if the app moves to the background in between.
        if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
            ThreadExecutors.scheduleForegroundWork {
                toastLong(context, message)
            }
        }
    }

    fun toastLongWhenInBackgroundOrForeground(message: Int) {
        val text = context.getString(message)
        toastLongWhenInBackgroundOrForeground(text)
    }

    fun toastLongWhenInBackgroundOrForeground(message: String) {
        ThreadExecutors.scheduleForegroundWork {
            toastLong(context, message)
        }
    }
}
