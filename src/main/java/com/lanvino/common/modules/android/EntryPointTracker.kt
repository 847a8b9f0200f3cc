package com.lanvino.common.modules.android

import com.lanvino.common.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Records how the process was entered: every activity (and other component) names itself when it starts. Once the
 * start-up work is done, trackUnknownEntryPoints tells whether the process came up with none of them, e.g. for a
 * broadcast or a job.
 */
object EntryPointTracker {
    private const val TAG = "EntryPointTracker"
    private val entryPoints = CopyOnWriteArraySet<String>()

    fun track(name: String) {
        if (entryPoints.add(name)) Log.i(TAG, "Entered through $name")
    }

    fun trackUnknownEntryPoints() {
        if (entryPoints.isEmpty()) Log.i(TAG, "Started by an unknown entry point")
        else Log.d(TAG, "Entry points so far: $entryPoints")
    }
}
