/*
 * A debug screen for push-to-talk. A button asks the presenter to query endpoints, and the results
 * reach the text view through the debugInfos flow. The screen subscribes to the presenter in
 * onStart and unsubscribes in onStop, so it is registered only while it is started.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.voip.R

/** A developer screen: the push-to-talk debug text, and a button that queries the push-to-talk endpoints into it. */
class PttDebugScreen : AbstractKotlinScreen<PttDebugPresenter, ViewBinding>() {

    override fun getPresenterClass() = PttDebugPresenter::class.java

    override fun getTitle(): String = getString(R.string.tPttDebug)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val view = inflater.inflate(R.layout.ptt_debug_screen, null)
        return ViewBinding { view }
    }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        // Only starts the query; the output shows up through debugInfos.
        layout.findViewById<TextView>(R.id.ptt_debug_query).onClick { presenter.queryEndpoints() }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        // The text view is looked up again for each emission.
        presenter.debugInfos.collectOnStart { layout.findViewById<TextView>(R.id.ptt_debug_text).text = it }
    }

    override fun onStop(activityFinishing: Boolean) {
        // The pair to the subscribe in onStart. It runs before super, while the screen is still
        // started.
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }
}
