package com.lanvino.common.uiframework.presenters

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A presenter that also asks its screen for toasts: collected while the screen is started, dropped otherwise. */
abstract class AbstractKotlinPresenter : AbstractPresenter() {

    data class ToastInfo(val length: Length, val text: Text) {
        enum class Length { Short, Long }

        sealed class Text {
            data class Literal(val text: String) : Text()
            data class StringResource(val id: Int) : Text()
        }
    }

    private val toasts = MutableSharedFlow<ToastInfo>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val toastFlow: Flow<ToastInfo> = toasts

    protected fun toast(toastInfo: ToastInfo) {
        toasts.tryEmit(toastInfo)
    }
}
