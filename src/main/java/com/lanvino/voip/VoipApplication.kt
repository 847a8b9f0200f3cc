package com.lanvino.voip

import android.app.Application
import android.os.Process
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.LogConfigurator
import kotlin.concurrent.thread

/**
 * The app's Application: it hands itself to the graph before anything else runs, sets up logging and starts the
 * parts that live as long as the process.
 */
class VoipApplication : Application() {
    @Volatile
    private var shuttingDown = false

    fun isApplicationShuttingDown() = shuttingDown

    override fun onCreate() {
        super.onCreate()
        BriaGraph.application = this
        LogConfigurator.applyBuildConfigurationAndSettings(this)
        CrashInDebug.init(BriaGraph.settings)
    }

    /**
     * Exit from the menu: the process ends once its work is stopped; until then no activity starts (it shows
     * "still exiting" and finishes).
     */
    fun shutDown() {
        shuttingDown = true
        thread(name = "Shutdown") {
            LogConfigurator.shutdown()
            Process.killProcess(Process.myPid())
        }
    }
}
