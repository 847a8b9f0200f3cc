/*
 * Turns a stream of background/foreground states into analytics: each emission sends app_open or
 * app_close, then a background_foreground_transition event with the whole seconds spent in the
 * state just left. start subscribes on the computation scheduler and destroy disposes that
 * subscription, so nothing is reported before start. timeOfLastTransition is read and written only
 * from the subscriber.
 */
package com.lanvino.common.analytics

import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.threeten.bp.Clock
import org.threeten.bp.Duration

class BackgroundVsForegroundAnalytics(
    private val observable: Observable<BackgroundOrForegroundState>,
    private val clock: Clock
) {

    private var disposable: Disposable? = null
    /**
     * Set at construction, so the first reported duration counts from object creation rather than
     * from a real transition.
     */
    private var timeOfLastTransition = clock.instant()

    fun start() {
        disposable = observable
            .observeOn(Schedulers.computation())
            .subscribe(
                {
                    notifyAnalytics(it)
                    notifyTransitionsAndTimeInStates(it)
                },
                {
                    Log.fail("BackgroundVsForegroundAnalytics", it)
                }
            )
    }

    private fun notifyTransitionsAndTimeInStates(newState: BackgroundOrForegroundState) {
        val now = clock.instant()
        val timeInPreviousState = Duration.between(timeOfLastTransition, now)
        timeOfLastTransition = now

        // Fractions are dropped: moving to Foreground 125.7 s after the last emission sends
        // seconds_spent_in_background = 125. The label follows the new state, so two Foreground
        // emissions in a row report the time between them as background time.
        val timeInPreviousStateSeconds = timeInPreviousState.seconds.toInt()
        when (newState) {
            BackgroundOrForegroundState.Foreground -> {
                Analytics.send(
                    "background_foreground_transition",
                    "seconds_spent_in_background",
                    timeInPreviousStateSeconds
                )
            }
            BackgroundOrForegroundState.Background -> {
                Analytics.send(
                    "background_foreground_transition",
                    "seconds_spent_in_foreground",
                    timeInPreviousStateSeconds
                )
            }
        }
    }

    fun destroy() {
        disposable?.dispose()
    }

    private fun notifyAnalytics(it: BackgroundOrForegroundState) {
        when (it) {
            BackgroundOrForegroundState.Foreground -> {
                Analytics.send("app_open")
            }
            BackgroundOrForegroundState.Background -> {
                Analytics.send("app_close")
            }
        }
    }
}
