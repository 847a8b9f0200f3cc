/*
 * Tests the app-rating prompt against a stream of call-quality results: five proven calls in a row
 * open a dialog, and the user's choice decides whether prompting goes on. A PublishSubject stands
 * in as the call feed, and the helper idles the main looper so the driver's reaction shows up as
 * the latest alert dialog.
 */
package com.lanvino.common.modules.store

import android.app.Activity
import android.app.AlertDialog
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable.CallQuality
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppRatingPromptTest {
    private val settings = BriaGraph.settings
    private val calls = PublishSubject.create<CallQuality>()

    /**
     * Clears dialogs recorded earlier, so the return value is either the dialog raised by these
     * results or null.
     */
    private fun calls(vararg quality: CallQuality): AlertDialog? {
        ShadowAlertDialog.reset()
        quality.forEach(calls::onNext)
        ShadowLooper.idleMainLooper()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun fiveGoodCallsInARowPromptUntilTheUserAnswers() {
        settings.set(ESetting.FeatureApplicationRaterPrompt, true)
        // The driver is given version "7.1"; that string is what gets stored once the user
        // declines.
        val driver = GoodReviewDriver(settings, "7.1", calls, ClientConfig(BriaGraph.application), EBaseLicenseType.eAndroidMarket)
        AppRatingPrompt(BriaGraph.application, driver).start()
        Robolectric.buildActivity(Activity::class.java).setup()

        // a bad call starts the count again
        assertNull(calls(CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.NotProven))
        // Four proven calls after the reset are still one short of five.
        assertNull(calls(CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven))
        // "Rate now": the store is not available, so the version is not taken as rated
        shadowOf(calls(CallQuality.Proven)).clickOnItem(1)
        assertEquals("The app store is not available", ShadowToast.getTextOfLatestToast())
        // The version is not recorded as rated, so prompting continues.
        assertEquals("", settings.getStr(ESetting.AppVersionRated))
        // "No, thanks" ends the prompts for this version
        shadowOf(calls(CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven)).clickOnItem(2)
        assertEquals("7.1", settings.getStr(ESetting.AppVersionRated))
        // With "7.1" recorded, five proven calls no longer raise a dialog.
        assertNull(calls(CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven, CallQuality.Proven))
    }
}
