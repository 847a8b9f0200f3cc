package com.lanvino.common.modules.store

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Bundle
import com.lanvino.common.R
import com.lanvino.common.modules.android.toastLong
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

/**
 * Shows [driver]'s "rate this app" prompt over the activity in front and hands the user's answer back to it. The
 * answers are listed in the order of GoodReviewDriver.UserAction. "Rated" counts only once the store's review page
 * opened; when the store is not available the user is told so and asked again later.
 */
class AppRatingPrompt(application: Application, private val driver: GoodReviewDriver) {
    private var resumed = WeakReference<Activity>(null)
    private var disposable: Disposable? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) { if (resumed.get() === activity) resumed.clear() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun start() {
        driver.initialize()
        disposable = driver.getShowAppRatingDialogObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { show() }
    }

    /** With no activity in front there is no prompt; the driver asks again after more good calls. */
    private fun show() {
        val activity = resumed.get() ?: return
        AlertDialog.Builder(activity)
            .setTitle(R.string.tRateAppTitle)
            .setItems(R.array.rate_app_answers) { _, which ->
                val action = GoodReviewDriver.UserAction.values()[which]
                if (action != GoodReviewDriver.UserAction.Rated) driver.handleUserAction(action)
                else if (AppStoreReview.launchReview(activity)) driver.handleUserAction(action)
                else toastLong(activity, activity.getString(R.string.tRateAppStoreNotAvailable))
            }
            .show()
    }
}
