package com.lanvino.common.kotlin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] in [scope], the scope a screen or widget keeps from its start to its stop: collection begins now
 * and ends when the scope is cancelled at stop.
 */
fun <T> collectOnStart(flow: Flow<T>, scope: CoroutineScope, action: suspend (T) -> Unit) {
    scope.launch { flow.collect { action(it) } }
}

@JvmName("collectFlowOnStart")
fun <T> Flow<T>.collectOnStart(scope: CoroutineScope, action: suspend (T) -> Unit) = collectOnStart(this, scope, action)
