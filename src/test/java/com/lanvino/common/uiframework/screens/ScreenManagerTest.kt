/*
 * Drives the screen framework through a TestActivity whose coordinator shows HOME. The tests cover
 * showing a picker for result in a dialog and returning its object to the asking screen, going
 * forward to DETAIL and back up, and screens following the activity's lifecycle. They also check
 * that the toolbar follows a colour setting and that the picker dialog and presenters survive
 * activity recreation. Each test gets an activity built and set up when the field is initialised,
 * and finishActivity tears it down.
 */
package com.lanvino.common.uiframework.screens

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScreenManagerTest {

    /**
     * setup() brings the activity to resumed, so HOME is already RESUMED when a test starts.
     */
    private val controller: ActivityController<TestActivity> = Robolectric.buildActivity(TestActivity::class.java).setup()
    /**
     * A getter, not a stored value: after recreate() the controller holds a new activity with its
     * own screen manager.
     */
    private val screens get() = controller.get().newScreenManager

    /**
     * Runs work posted to the main looper; the tests call it after asking and after picking,
     * before checking results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen(descriptor: IScreenEnum) = screens.getScreen(descriptor) as TestScreens.Screen

    @After
    fun finishActivity() {
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun screenIsShownAnswersForResultAndBackGoesUp() {
        val home = screen(ETestScreen.HOME)
        assertSame(screens.coordinator, screens.getScreen(ETestScreen.COORDINATOR))
        assertEquals(EScreenState.RESUMED, home.state)
        assertEquals(listOf(ETestScreen.HOME), screens.coordinator!!.getVisibleScreens())

        home.ask(ETestScreen.PICKER)
        idle()
        val picker = screen(ETestScreen.PICKER) as TestScreens.Picker
        assertTrue(picker.isInsideDialog)
        assertEquals(EScreenState.RESUMED, picker.state)
        // Kept so the test can check that closing the picker also destroys its presenter.
        val pickerPresenter = picker.presenter
        picker.pick("red")
        idle()
        assertEquals(listOf<Any>("red"), home.received)
        // Dismissing with a result removes the picker from the manager and destroys it.
        assertNull(screens.getScreen(ETestScreen.PICKER))
        assertEquals(EScreenState.DESTROYED, picker.state)
        assertTrue(pickerPresenter.destroyed)

        // Going to DETAIL replaces HOME in the coordinator's content, and HOME is destroyed.
        screens.coordinator!!.flow().goTo(ETestScreen.DETAIL)
        val detail = screen(ETestScreen.DETAIL)
        assertEquals(EScreenState.DESTROYED, home.state)
        assertNotNull(detail.toolbar.navigationIcon)
        // Back from DETAIL goes up to its parent, so HOME is looked up again as a new screen that
        // is RESUMED.
        controller.get().onBackPressed()
        assertEquals(EScreenState.DESTROYED, detail.state)
        assertEquals(EScreenState.RESUMED, screen(ETestScreen.HOME).state)
        // With HOME at the top, the screen manager no longer handles back.
        assertFalse(screens.onBackPressed())
    }

    @Test
    fun screensFollowTheActivityAndWaitWhileItIsStopped() {
        controller.pause().stop()
        assertEquals(EScreenState.STOPPED, screen(ETestScreen.HOME).state)
        screens.coordinator!!.flow().goTo(ETestScreen.DETAIL)
        val detail = screen(ETestScreen.DETAIL)
        // A screen shown while the activity is stopped stays CREATED until start and resume bring
        // it along step by step.
        assertEquals(EScreenState.CREATED, detail.state)
        controller.start()
        assertEquals(EScreenState.STARTED, detail.state)
        controller.resume()
        assertEquals(EScreenState.RESUMED, detail.state)
        assertFalse(EScreenState.RESUMED.canTransitionTo(EScreenState.PAUSED, EActivityState.STOPPED, false))
        assertFalse(EScreenState.CREATED.canTransitionTo(EScreenState.STOPPED, EActivityState.STOPPED, false))
    }

    @Test
    fun toolbarTakesANewColourSetting() {
        val settings = Settings.get(controller.get())
        // The old value is put back at the end of the test.
        val before = settings.getStr(ESetting.ColorNavBar)
        settings.set(ESetting.ColorNavBar, "#FF0000")
        // No idle is needed: the toolbar takes the new colour as soon as the setting changes.
        assertEquals(Color.RED, (screen(ETestScreen.HOME).toolbar.background as ColorDrawable).color)
        settings.set(ESetting.ColorNavBar, before)
    }

    @Test
    fun dialogForResultAndPresentersOutliveRecreation() {
        val homePresenter = screen(ETestScreen.HOME).presenter
        screen(ETestScreen.HOME).ask(ETestScreen.PICKER)
        idle()

        // The HOME presenter must be the same instance after recreation, and the picker must come
        // back inside a dialog.
        controller.recreate()
        idle()
        assertSame(homePresenter, screen(ETestScreen.HOME).presenter)
        val picker = screen(ETestScreen.PICKER) as TestScreens.Picker
        assertTrue(picker.isInsideDialog)
        // The result still reaches the HOME of the recreated activity.
        picker.pick("blue")
        idle()
        assertEquals(listOf<Any>("blue"), screen(ETestScreen.HOME).received)
    }
}
