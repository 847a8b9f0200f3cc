/*
 * Looks up the call screen's views once, when the binding is built from an inflated
 * call_coordinator_screen. The constructor is private, so inflate is the only way to get one.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Binding for call_coordinator_screen: the call's texts and symbols and its controls. */
class CallCoordinatorScreenBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    /**
     * The lookups run in field order during construction. A missing id returns null, and assigning
     * it to a non-null Kotlin type throws NullPointerException here rather than at first use.
     */
    val callAccountBar: TextView = rootView.findViewById(R.id.call_account_bar)
    val callRemoteName: TextView = rootView.findViewById(R.id.call_remote_name)
    val callRemoteAddress: TextView = rootView.findViewById(R.id.call_remote_address)
    val callState: TextView = rootView.findViewById(R.id.call_state)
    val callEncryption: ImageView = rootView.findViewById(R.id.call_encryption)
    val callQuality: TextView = rootView.findViewById(R.id.call_quality)
    val callMute: Button = rootView.findViewById(R.id.call_mute)
    val callHold: Button = rootView.findViewById(R.id.call_hold)
    val callSpeaker: ImageButton = rootView.findViewById(R.id.call_speaker)
    val callSwap: Button = rootView.findViewById(R.id.call_swap)
    val callMerge: Button = rootView.findViewById(R.id.call_merge)
    val callAnswer: Button = rootView.findViewById(R.id.call_answer)
    val callHangup: Button = rootView.findViewById(R.id.call_hangup)
    val callQuickResponses: LinearLayout = rootView.findViewById(R.id.call_quick_responses)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller must add getRoot to a
         * container. A root that is not a LinearLayout throws ClassCastException.
         */
        fun inflate(inflater: LayoutInflater) =
            CallCoordinatorScreenBinding(inflater.inflate(R.layout.call_coordinator_screen, null, false) as LinearLayout)
    }
}
