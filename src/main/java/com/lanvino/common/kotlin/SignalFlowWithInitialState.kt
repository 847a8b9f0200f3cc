package com.lanvino.common.kotlin

import com.lanvino.common.rx.GenericSignal
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A signal flow that already holds one signal, so a collector runs once at once and again on every later signal.
 * Unlike a StateFlow it passes on equal values, and tryEmit always succeeds (a slow collector gets the latest).
 */
fun SignalFlowWithInitialValue(): MutableSharedFlow<GenericSignal> =
    MutableSharedFlow<GenericSignal>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST).apply { tryEmit(GenericSignal) }
