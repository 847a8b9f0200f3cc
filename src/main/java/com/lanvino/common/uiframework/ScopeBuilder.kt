package com.lanvino.common.uiframework

import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Coroutine scopes of screens and presenters: on the main thread; a failing child is logged and leaves the rest running. */
object ScopeBuilder {

    fun getScreenScope(name: String): CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineName(name) +
            CoroutineExceptionHandler { _, e -> Log.fail(name, e) }
    )

    fun emit(scope: CoroutineScope, flow: MutableSharedFlow<GenericSignal>) {
        scope.launch { flow.emit(GenericSignal) }
    }
}
