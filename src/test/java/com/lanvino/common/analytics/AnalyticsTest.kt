/*
 * A Robolectric test checking that analytics reach the backend only when the feature setting is
 * on. The backend helper polls Robolectric's log lines under the tag FA, because events are sent
 * from other threads. The test checks that nothing is logged while the feature is off. After it is
 * switched on, it expects a fixed set of events and then a location user property.
 */
package com.lanvino.common.analytics

import android.app.Activity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.util.ThreadExecutors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.Clock
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /** What reached the analytics backend, once [count] items did (events are sent from other threads). */
    private fun backend(count: Int): List<String> {
        // Up to 50 rounds. Each round waits for a task on ThreadExecutors to run, then reads the
        // logs. It returns once at least count lines exist; otherwise it sleeps 100 ms. With count
        // 0 it returns after the first round.
        repeat(50) {
            val done = CountDownLatch(1)
            ThreadExecutors.scheduleWork { done.countDown() }
            done.await()
            val sent = ShadowLog.getLogsForTag("FA").map { it.msg }
            if (sent.size >= count) return sent
            Thread.sleep(100)
        }
        return ShadowLog.getLogsForTag("FA").map { it.msg }
    }

    /**
     * Runs after the test, so the Firebase API is left disabled.
     */
    @After
    fun off() = Analytics.disabledFirebaseApi()

    @Test
    fun eventsUserPropertiesAndScreensReachTheBackendOnlyWithTheFeatureOn() {
        BriaGraph.settings.set(ESetting.FeatureFirebaseAnalytics, false)
        Analytics.init(BriaGraph.application, BriaGraph.settings)
        Analytics.send("back_pressed")
        // Only what was logged by the first round is checked here.
        assertEquals(emptyList<String>(), backend(0))

        BriaGraph.settings.set(ESetting.FeatureFirebaseAnalytics, true)
        Analytics.init(BriaGraph.application, BriaGraph.settings)
        // the graph's join, over this test's application (the graph's own instance may hold an earlier test's)
        BackgroundVsForegroundAnalytics(BackgroundOrForegroundObservable(BriaGraph.application).observable.skip(1), Clock.systemUTC()).start()
        // Brings up an activity so the app has a foreground state to report.
        Robolectric.buildActivity(Activity::class.java).setup()
        Analytics.setCurrentScreen("Dialer", "DialerScreen")
        Analytics.HardButton.logHeadsetPtt()
        sendAppStandbyBucket(BriaGraph.application.getSystemService(android.app.usage.UsageStatsManager::class.java))
        // Compared as a set because the threads give no fixed order. The elapsed seconds vary, so
        // the number is replaced with N.
        assertEquals(setOf(
            "Logging event: name=screen_view, params={screen_class=DialerScreen, screen_name=Dialer}",
            "Logging event: name=app_open, params={}",
            "Logging event: name=background_foreground_transition, params={seconds_spent_in_background=N}",
            "Logging event: name=hard_button, params={name=hon_headset_ptt}",
            "Logging event: name=app_standby_bucket, params={kind=10}",
        ), backend(5).map { it.replace(Regex("background=\\d+"), "background=N") }.toSet())

        sendLocationPermissionAnalytics()
        // The sixth line must be the location property; last checks the newest one.
        assertEquals("Setting user property: location=not_allowed", backend(6).last())
    }
}
