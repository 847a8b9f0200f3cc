package com.lanvino.common.kotlin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A shared flow that replays its latest value and starts out holding [initialValue]. The value is put in at once
 * (not launched in [scope], where the owner emits later values), so it can never land after one of those.
 */
fun <T> MutableSharedFlowWithInitialValue(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope, initialValue: T): MutableSharedFlow<T> =
    MutableSharedFlow<T>(replay = 1).apply { tryEmit(initialValue) }
