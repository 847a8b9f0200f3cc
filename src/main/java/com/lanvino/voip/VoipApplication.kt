package com.lanvino.voip

import android.app.Application
import com.lanvino.common.modules.BriaGraph

/**
 * The app's Application: it hands itself to the graph before anything else runs.
 */
class VoipApplication : Application() {
    @Volatile
    private var shuttingDown = false

    fun isApplicationShuttingDown() = shuttingDown

    override fun onCreate() {
        super.onCreate()
        BriaGraph.application = this
    }
}
