package com.lanvino.common.metrics

import android.os.SystemClock
import com.lanvino.common.util.Log
import org.threeten.bp.Duration

/** Measures how long pieces of work take and writes the times to the log. */
object PerfLog {
    private const val TAG = "PerfLog"

    fun startTrace(name: String): Trace = Trace(name)

    class Trace(private val name: String) {
        private val startMs = SystemClock.elapsedRealtime()

        /** Ends the trace; gives its length. */
        fun stop(): Duration = Duration.ofMillis(SystemClock.elapsedRealtime() - startMs)

        fun stopAndPrintToLog() {
            Log.d(TAG, "$name took ${stop().toMillis()} ms")
        }
    }

    fun log(name: String, block: () -> Unit) = logR(name, block)

    fun <R> logR(name: String, block: () -> R): R {
        val trace = startTrace(name)
        try {
            return block()
        } finally {
            trace.stopAndPrintToLog()
        }
    }

    /** Runs [block]; a warning is logged when it takes longer than [budget]. */
    fun <R> logWithBudget(name: String, budget: Duration, block: () -> R): R {
        val trace = startTrace(name)
        try {
            return block()
        } finally {
            val took = trace.stop()
            if (took > budget) Log.w(TAG, "$name took ${took.toMillis()} ms, over its budget of ${budget.toMillis()} ms")
        }
    }
}
