/*
 * Checks SyncObservableDelegate and ThreadExecutors. The delegate should notify each attached
 * observer once per notifyObservers, in attach order, and a detach made during a notification
 * should apply at once. The executors should run plain, delayed, looper-thread and foreground work
 * on the expected threads and in the expected order.
 */
package com.lanvino.common.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncObservableDelegateTest {
    fun interface Observer { fun onEvent(name: String) }

    @Test
    fun observersAreNotifiedOnceInOrderAndDetachTakesEffectAtOnce() {
        val delegate = SyncObservableDelegate<Observer>()
        val calls = mutableListOf<String>()
        // lateinit lets the lambda of first refer to second before second exists; both stay
        // referenced by these locals while attached weakly.
        lateinit var second: Observer
        val first = Observer { calls.add("first $it"); delegate.detachObserver(second) }
        second = Observer { calls.add("second $it") }
        delegate.attachWeakObserver(first)
        delegate.attachWeakObserver(second)
        // Attaching first again adds no second call: "first a" appears only once.
        delegate.attachWeakObserver(first)
        delegate.notifyObservers { it.onEvent("a") }
        delegate.notifyObservers { it.onEvent("b") }
        // first runs before second and detaches it, so second hears neither "a" nor "b".
        assertEquals(listOf("first a", "first b"), calls)
    }

    @Test
    fun executorsRunWorkInOrderOnTheirThreads() {
        val done = CountDownLatch(3)
        val order = mutableListOf<String>()
        // A throwing job comes first; the later jobs still finishing shows the executor goes on
        // after it.
        ThreadExecutors.scheduleWork { throw IllegalStateException("logged, and the worker goes on") }
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofMillis(50)) { order.add("delayed"); done.countDown() }
        ThreadExecutors.scheduleWork { order.add("now"); done.countDown() }
        var looperOfThread: Looper? = null
        ThreadExecutors.scheduleOnThreadWithLooper { looperOfThread = Looper.myLooper(); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // "now" was scheduled after "delayed" but comes first, since "delayed" waits 50 ms.
        assertEquals(listOf("now", "delayed"), order)
        assertNotEquals(null, looperOfThread)
        assertNotEquals(Looper.getMainLooper(), looperOfThread)

        var ranOnMain = false
        ThreadExecutors.scheduleForegroundWork { ranOnMain = Looper.myLooper() == Looper.getMainLooper() }
        // Foreground work is queued on the main looper, which Robolectric runs only when it is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ranOnMain)
    }
}
