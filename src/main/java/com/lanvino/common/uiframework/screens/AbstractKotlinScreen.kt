/*
 * On start, runs an overridable suspend hook in startStopScope and shows each toast the presenter
 * emits, choosing the short or long helper and a literal or string-resource text. The two
 * collectOnStart helpers let subclasses bind any flow to startStopScope the same way, so their
 * collection follows the same start and stop lifecycle as the toasts.
 */
package com.lanvino.common.uiframework.screens

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter.ToastInfo.Length
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter.ToastInfo.Text.Literal
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter.ToastInfo.Text.StringResource
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * Base class for screens whose presenter is an [AbstractKotlinPresenter].
 */
abstract class AbstractKotlinScreen<Presenter : AbstractKotlinPresenter, Binding : ViewBinding> :
    AbstractScreen<Presenter, Binding>() {

    // On Start
    override fun onStart(bundle: Bundle?) {
        // The base start runs first, before this method uses the inherited startStopScope and
        // presenter.
        super.onStart(bundle)
        startStopScope.launch { onStartCoroutineScope() }
        presenter.toastFlow.collectOnStart { toast(it) }
    }

    /**
     * Subclass hook that does nothing by default; it runs in a new coroutine on every onStart, so
     * it may suspend.
     */
    protected open suspend fun onStartCoroutineScope() {}

    protected fun <T> Flow<T>.collectOnStart(action: suspend (T) -> Unit) {
        // Passing three arguments resolves to the imported top-level collectOnStart rather than
        // this two-argument member.
        collectOnStart(this, startStopScope, action)
    }

    /**
     * The JvmName is needed because the extension above compiles to the same JVM signature, taking
     * a Flow and a function.
     */
    @JvmName("collectFlowOnStart") protected fun <T> collectOnStart(flow: Flow<T>, action: suspend (T) -> Unit) = flow.collectOnStart(action)

    // Toast
    private fun toast(toastInfo: AbstractKotlinPresenter.ToastInfo) {
        when (toastInfo.length) {
            Length.Short -> when (val text = toastInfo.text) {
                is Literal -> toastShort(text.text)
                is StringResource -> toastShort(text.id)
            }
            Length.Long -> when (val text = toastInfo.text) {
                is Literal -> toastLong(text.text)
                is StringResource -> toastLong(text.id)
            }
        }
    }
}
