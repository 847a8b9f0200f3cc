/*
 * Exercises PresenterManager and AbstractPresenter with a counting presenter keyed to one fixed
 * screen descriptor. The first test follows a presenter through creation and subscription, then an
 * event fired from offloaded work and delivered on the main looper, and finally its removal by
 * onLowMemory once no observer is left. The second test sends a permission-dependent action
 * through the presenter's permission helper, and then through the manager's
 * onRequestPermissionsResult. Both tests use the manager field, which JUnit builds afresh for each
 * test method.
 */
package com.lanvino.common.uiframework.presenters

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.uiframework.screens.IScreenEnum
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenterManagerTest {

    /**
     * Minimal descriptor used as the presenter key; setParent ignores its argument, so getParent
     * stays null.
     */
    private object Screen : IScreenEnum {
        override fun name() = "SCREEN"
        override fun getScreenClass() = Any::class.java
        override fun getParent(): IScreenEnum? = null
        override fun setParent(parent: IScreenEnum?) {}
    }

    enum class Events : IPresenterEventTypeEnum { DONE }

    /**
     * Counts each lifecycle hook, so the tests can tell whether the manager created, subscribed,
     * unsubscribed or destroyed the presenter.
     */
    class Counting : AbstractPresenter() {
        var created = 0
        var subscribed = 0
        var destroyed = false
        override fun onCreate() { created++ }
        override fun onSubscribe() { subscribed++ }
        override fun onUnsubscribe() { subscribed-- }
        override fun onDestroy() { destroyed = true }
        /**
         * The event data is the thread the offloaded block ran on, which the test compares with
         * the thread the observer was called on.
         */
        fun fireFromWorker() = offloadLightWork { firePresenterEvent(Events.DONE, Thread.currentThread()) }
        /**
         * Uses request code 7, which the second test expects at the permissions observer and
         * passes back to the manager.
         */
        fun withMicrophone(granted: () -> Unit, denied: () -> Unit) =
            mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.RECORD_AUDIO, granted, denied, 7, "why")
    }

    private class Observer : IPresenterObserver<Any> {
        val events = ArrayList<Pair<PresenterEvent, Thread>>()
        override fun onPresenterEventReceived(event: PresenterEvent) {
            events.add(event to Thread.currentThread())
        }
    }

    private val manager = PresenterManager(RuntimeEnvironment.getApplication())

    @Test
    fun onePresenterPerScreenEventsOnTheMainThreadAndIdleOnesDropped() {
        val presenter = manager.getPresenter(Counting::class.java, Screen)
        assertSame(presenter, manager.getPresenter(Counting::class.java, Screen))
        assertEquals(1, presenter.created)

        val first = Observer()
        val second = Observer()
        presenter.subscribe(first)
        presenter.subscribe(second)
        // Two observers but one onSubscribe: the hook runs only when the first observer arrives.
        assertEquals(1, presenter.subscribed)
        presenter.fireFromWorker()
        val deadline = System.currentTimeMillis() + 5000
        // Idles the main looper until the event arrives, giving up after five seconds so a lost
        // event fails at single() instead of hanging.
        while (first.events.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        val (event, thread) = first.events.single()
        assertEquals(Events.DONE, event.type)
        assertSame(Looper.getMainLooper().thread, thread)
        // data holds the worker thread, so the block ran off the main thread while delivery came
        // on it.
        assertNotSame(thread, event.data)
        assertEquals(1, second.events.size)

        // A presenter that still has observers survives a low-memory pass.
        manager.onLowMemory()
        assertFalse(presenter.destroyed)
        presenter.unsubscribe(first)
        presenter.unsubscribe(second)
        // onUnsubscribe ran once, when the last observer left.
        assertEquals(0, presenter.subscribed)
        manager.onLowMemory()
        assertTrue(presenter.destroyed)
        assertFalse(presenter.scope.isActive)
        // false because the second onLowMemory already removed the presenter for Screen.
        assertFalse(manager.destroyPresenter(Screen))
    }

    @Test
    fun workNeedingAPermissionWaitsForTheScreensRequest() {
        val presenter = manager.getPresenter(Counting::class.java, Screen)
        val outcome = ArrayList<String>()
        presenter.withMicrophone({ outcome.add("granted") }, { outcome.add("denied") })
        // No permissions observer is subscribed yet, and the denied branch runs at once.
        assertEquals(listOf("denied"), outcome)

        val asked = ArrayList<Pair<String, Int>>()
        presenter.subscribePermissionsRequestObserver(object : AbstractPresenter.IPermissionsRequestObserver {
            override fun requestOnePermission(permission: String, requestCodeTag: Int, rationale: String) {
                asked.add(permission to requestCodeTag)
            }
            override fun requestMultiplePermissions(permissions: Set<String>, requestCodeTag: Int, rationale: String) {}
        })
        presenter.withMicrophone({ outcome.add("granted") }, { outcome.add("denied") })
        // The request reaches the observer with the code given in withMicrophone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO to 7), asked)
        // A granted result for code 7, routed through the manager, runs the pending granted
        // callback.
        manager.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("denied", "granted"), outcome)
        manager.destroyPresenter(Screen)
    }
}
