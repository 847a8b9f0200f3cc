/*
 * Sets up logging in two phases. First it applies the build-derived state at once: enabled flag,
 * file name and destinations. It then re-applies settings-driven options each time the settings
 * observable emits, on the computation scheduler. The Application is stored for use inside that
 * subscription, and shutdown only has something to dispose after this setup has run.
 */
package com.lanvino.common.util

import android.app.Application
import android.content.Context
import android.os.Process
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.SettingsObservable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object LogConfigurator {

    private const val TAG = "LogConfigurator"

    private var mDisposable: Disposable? = null
    private lateinit var mContext: Application

    fun applyBuildConfigurationAndSettings(context: Application) {
        mContext = context

        AndroidLog.d(TAG, "initialize logging [start]")

        val c: Context = context
        // Logging is enabled exactly when Utils.canDisableLogs returns false for this context.
        Log.setEnabled(!Utils.canDisableLogs(c))

        AndroidLog.d(TAG, "onCreate(), pid = " + Process.myPid())

        Log.initialize(c)
        Log.setFileName(Utils.Build.getProjectName(c) + ".log")
        Log.setDestination(1)

        // Destination 2 is added only when isGoodDynamicsBuild is false.
        if (!Utils.Build.isGoodDynamicsBuild(c)) {
            Log.addDestination(2)
        }
        Log.d(TAG, "init() called, appContext = $this, pid = ${Process.myPid()}")
        Log.d(TAG, "initialize logging [end]")

        // The block runs again on every emission, so addDestination(4) may be called many times.
        mDisposable = SettingsObservable.getObservable()
            .observeOn(Schedulers.computation())
            .subscribe({ s: Settings ->
                Log.d(TAG, "initialize logging with settings [start]")
                if (s.getBool(ESetting.FeatureSimplifiedClientLog)) {
                    Log.addDestination(4)
                }
                // This overrides the build-time flag: the VerboseLogging setting turns logging on
                // even where logs may be disabled.
                Log.setEnabled(!Utils.canDisableLogs(mContext) || s.getBool(ESetting.VerboseLogging))
                LogUtils.logGeneralInfo(context)
                LogUtils.logSettingsToLog(s, null)
                Log.d(TAG, "initialize logging with settings [end]")
            }) { e: Throwable? -> Log.fail(TAG, e) }
    }

    fun shutdown() {
        // Dispose can be repeated safely; it has no effect before setup has run.
        mDisposable?.dispose()
    }
}
