/*
 * Checks that collectOnStart runs its block at once for the initial value, then once for each
 * later signal, and stops when its scope is cancelled. It also checks that a shared flow built
 * with an initial value hands that value to its first collector.
 */
package com.lanvino.common.kotlin

import com.lanvino.common.rx.GenericSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalFlowTest {
    @Test
    fun collectOnStartGetsTheInitialSignalAndLaterOnesUntilStop() {
        val signals = SignalFlowWithInitialValue()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        var count = 0
        signals.collectOnStart(scope) { count++ }
        // The initial value runs the block once before any emit.
        assertEquals(1, count)
        assertEquals(true, signals.tryEmit(GenericSignal))
        assertEquals(true, signals.tryEmit(GenericSignal))
        assertEquals(3, count)
        scope.cancel()
        // After cancel(), the emitted signal no longer reaches the block, so the count stays at 3.
        signals.tryEmit(GenericSignal)
        assertEquals(3, count)

        val state = MutableSharedFlowWithInitialValue(scope, "none")
        assertEquals("none", runBlocking { state.first() })
    }
}
