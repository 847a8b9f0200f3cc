package com.lanvino.voip.ui.call.presenters

import android.view.View
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.kotlin.collectOnStart
import kotlinx.coroutines.CoroutineScope

/** The swap control: shown with two connected calls or more outside a conference; it holds one and resumes the other. */
class SwapCallsWidget(private val callsApi: ICallsApi) {
    private lateinit var button: View

    fun onCreate(view: View) {
        button = view
        button.setOnClickListener { callsApi.swap() }
    }

    fun onStart(scope: CoroutineScope) = collectOnStart(callsApi.changes(), scope) {
        button.show(callsApi.connectedCalls.count { !it.isConference } >= 2)
    }
}
