/*
 * Wires one control to the calls. onCreate tints the control's background, if it has one, in the
 * ColorSelection colour and makes a click merge the calls. onStart recomputes the control's
 * visibility on every call change. onCreate must run first.
 */
package com.lanvino.voip.ui.call.presenters

import android.view.View
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.uiframework.coloring.Coloring
import kotlinx.coroutines.CoroutineScope

/** The merge control: shown with two connected calls or more not all in one conference; it joins them into one. */
class MergeCallsWidget(
    private val settings: ISettingsReader<ESetting>,
    private val coloring: Coloring,
    private val callsApi: ICallsApi,
) {
    private lateinit var button: View

    fun onCreate(view: View) {
        button = view
        button.background?.let { button.background = coloring.colorDrawable(it, Coloring.decodeColor(settings.getStr(ESetting.ColorSelection))) }
        button.setOnClickListener { callsApi.merge() }
    }

    fun onStart(scope: CoroutineScope) = collectOnStart(callsApi.changes(), scope) {
        val connected = callsApi.connectedCalls
        // Two connected calls that both have isConference hide the control. If either of them
        // lacks the flag, the control shows.
        button.show(connected.size >= 2 && !connected.all { it.isConference })
    }
}
