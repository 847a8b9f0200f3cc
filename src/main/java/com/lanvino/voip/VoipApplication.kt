package com.lanvino.voip

import android.app.ActivityManager
import android.app.Application
import android.os.Process
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.reportHistoricalProcessExitReasons
import com.lanvino.common.analytics.sendLocationPermissionAnalytics
import com.lanvino.common.analytics.sendMessagingAccountsAnalytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.LogConfigurator
import com.lanvino.common.util.ThreadExecutors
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
        ModuleClassFinder.instance =
            ModuleClassFinder(MainActivity::class.java, CallActivity::class.java, WizardActivity::class.java, VoipService::class.java,
                PttActivity::class.java)
        BriaGraph.theme.applyThemeAndTrackTheSetting()
        Analytics.init(this, BriaGraph.settings)
        BriaGraph.appRatingPrompt.start()
        if (Analytics.isFirebaseAnalyticsInit()) {
            BriaGraph.backgroundVsForegroundAnalytics.start()
            BriaGraph.smartWatchDetector.start()
            ThreadExecutors.scheduleWork {
                reportHistoricalProcessExitReasons(getSystemService(ActivityManager::class.java))
                sendLocationPermissionAnalytics()
                sendMessagingAccountsAnalytics(BriaGraph.accounts)
            }
        }
        BriaGraph.controllerAndSipStackStart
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
