/*
 * Counts consecutive calls of proven quality and, after five in a row, emits an event that asks
 * the UI to show an app-rating dialog. initialize subscribes to the call-quality stream only for
 * debug builds or Android Market licenses with the rater setting enabled, and shutdown disposes
 * that subscription. The counter and the rated version are kept in settings, so progress survives
 * restarts. handleUserAction records the user's answer, and storing the current version as rated
 * stops further prompts until appVersion differs.
 */
package com.lanvino.common.modules.store

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class GoodReviewDriver(private val settings: ISettings<ESetting>,
                       private val appVersion: String,
                       private val callQualityObservable: Observable<GoodCallQualityProvenObservable.CallQuality>,
                       private val clientConfig: ClientConfig,
                       private val appBaseLicenseType: EBaseLicenseType) {

    private val LOG_TAG = "GoodReviewDriver"

    private var disposable: Disposable? = null
    private val GOOD_CALLS_THRESHOLD = 5

    enum class UserAction {
        NotEnjoying, Rated, DoesNotWantToRate, WantsToBeReminded
    }

    fun initialize() {
        val isSettingEnabled = settings.getBool(ESetting.FeatureApplicationRaterPrompt)

        // The || is grouped first: a debug build still needs the setting enabled, and with the
        // setting off nothing is subscribed.
        if ((clientConfig.isDebugMode || appBaseLicenseType == EBaseLicenseType.eAndroidMarket) && isSettingEnabled) {
            disposable = callQualityObservable.subscribe(
            { event ->
                handleCallQualityEmission(event)
            },
            {
                // In RxJava an error ends the subscription, so after this no more calls are
                // counted unless initialize runs again.
                Log.fail(LOG_TAG, it)
            }
            )
        } else {
            Log.d(LOG_TAG, "Not a play store build or feature disabled, no need to subscribe.")
        }
    }

    fun shutdown() {
        // The field is not cleared, so calling initialize again replaces it with a new
        // subscription.
        disposable?.dispose()
    }

    private fun getCurrentNumberOfQualityProvenCalls(): Int = settings.getInt(ESetting.AppRatingCallCounter)

    private fun setCurrentNumberOfQualityProvenCalls(numberOfQualityProvenCalls: Int) {
        settings.set(ESetting.AppRatingCallCounter, numberOfQualityProvenCalls)
    }

    private fun handleCallQualityEmission(callQuality: GoodCallQualityProvenObservable.CallQuality) {
        Log.d(LOG_TAG, "Call quality is $callQuality")

        // This check comes first, so once the current version is rated the counter is left
        // unchanged.
        if (wasAppRatedByUser()) {
            Log.d(LOG_TAG, "Current version of the application is already rated.")
            return
        }

        Log.d(LOG_TAG, "Current number of quality proven calls is: ${getCurrentNumberOfQualityProvenCalls()}")

        // Any value other than Proven breaks the streak: for example, four Proven calls followed
        // by a different quality leave the counter at 0.
        if (callQuality != GoodCallQualityProvenObservable.CallQuality.Proven) {
            // We reset counter to 0 once we had call of bad quality
            setCurrentNumberOfQualityProvenCalls(0)
        }
        else {
            setCurrentNumberOfQualityProvenCalls(getCurrentNumberOfQualityProvenCalls() + 1)
        }

        // The counter is reset when the event fires, so a user who ignores the dialog is prompted
        // again only after five more proven calls.
        if (getCurrentNumberOfQualityProvenCalls() >= GOOD_CALLS_THRESHOLD) {
            setCurrentNumberOfQualityProvenCalls(0)
            // A PublishSubject does not replay, so subscribers that arrive after this emission
            // never see it.
            mPublishSubject.onNext(Any())
        }
    }

    // We can't know if the current user was asked from previous installation of app.
    // Maybe, user asked to reset settings on installation, or switched to another phone.
    // And that means that we will ask again.
    fun wasAppRatedByUser(): Boolean {
        val versionRated = settings.getStr(ESetting.AppVersionRated)
        // The strings must match exactly, so any change to appVersion, such as an upgrade, makes
        // this return false and prompting resumes.
        return appVersion == versionRated
    }

    private fun markAsRated() {
        settings.set(ESetting.AppVersionRated, appVersion)
    }

    /**
     * toSerialized makes onNext calls from different threads reach subscribers one at a time. The
     * subject is created during construction, before initialize can deliver any emission.
     */
    private val mPublishSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    /**
     * Callers get it typed as Observable, so they can subscribe but cannot push events.
     */
    fun getShowAppRatingDialogObservable(): Observable<Any> = mPublishSubject

    // Call this method when a user makes a decision: Rated, Do not want to rate etc.
    fun handleUserAction(userAction: UserAction) {
        Log.d(LOG_TAG, "User action: $userAction")

        when (userAction) {
            // NotEnjoying, Rated and DoesNotWantToRate all end prompting for this version.
            // WantsToBeReminded changes nothing, so the next prompt comes after another five
            // proven calls.
            UserAction.NotEnjoying -> markAsRated()
            UserAction.Rated -> {
                markAsRated()
                Log.i(LOG_TAG, "User decided to rate this application (version $appVersion)")
            }
            UserAction.DoesNotWantToRate -> markAsRated()
            else -> {}
        }
    }
}
