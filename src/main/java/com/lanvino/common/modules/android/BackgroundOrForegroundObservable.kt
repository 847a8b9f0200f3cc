package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the app is in the foreground: some activity of it is started. Counts the started activities through the
 * application's lifecycle callbacks (the process lifecycle owner is not set up in this app).
 */
class BackgroundOrForegroundObservable(application: Application) {
    private var started = 0
    private val subject = BehaviorSubject.createDefault(BackgroundOrForegroundState.Background)

    /** The current state first, then each change. */
    val observable: Observable<BackgroundOrForegroundState> = subject.distinctUntilChanged()

    val currentState: BackgroundOrForegroundState get() = subject.value!!

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = count(+1)
            override fun onActivityStopped(activity: Activity) {
                if (activity.isChangingConfigurations) started-- else count(-1)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun count(change: Int) {
        started += change
        subject.onNext(if (started > 0) BackgroundOrForegroundState.Foreground else BackgroundOrForegroundState.Background)
    }
}
