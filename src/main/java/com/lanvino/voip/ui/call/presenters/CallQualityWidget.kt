/*
 * Tracks the latest reported quality for each call id and shows the one for the active call.
 * onStart folds the quality reports into a map and combines the map with the call-change signal.
 * The collector then shows or hides the label and picks its text. onCreate must run first, because
 * the collector writes to the stored label.
 */
package com.lanvino.voip.ui.call.presenters

import android.widget.TextView
import com.lanvino.common.controller.phone.CallQualityObservable.CallQuality
import com.lanvino.common.controller.phone.CallQualityObservable.Quality
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.collectOnStart
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.runningFold

/** The media quality of the active call, once it is known; hidden while the call is held. */
class CallQualityWidget(
    private val settings: ISettingsReader<ESetting>,
    private val callQualityFlow: Flow<CallQuality>,
    private val callsApi: ICallsApi,
) {
    private lateinit var label: TextView

    fun onCreate(view: TextView) {
        label = view
        label.setTextColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)))
    }

    fun onStart(scope: CoroutineScope) {
        // The map starts empty, and each report replaces that call's entry. For example, (3, Poor)
        // then (3, Good) leaves {3: Good}. runningFold emits the empty map at once, so combine,
        // which waits for one value from each flow, gives a first result right away.
        val qualities = callQualityFlow.runningFold(emptyMap<Int, Quality>()) { known, it -> known + (it.callId to it.quality) }
        val shown = combine(qualities, callsApi.changes()) { known, _ ->
            callsApi.activeCall?.takeUnless { it.isLocalHold || it.isRemoteHold }?.let { known[it.callId] }
        }
        collectOnStart(shown, scope) { quality ->
            label.show(quality != null)
            label.setText(when (quality) {
                Quality.Good -> R.string.tCallQualityGood
                Quality.Poor -> R.string.tCallQualityPoor
                // The null case only picks a text. The label has already been hidden above.
                Quality.Bad, null -> R.string.tCallQualityBad
            })
        }
    }
}
