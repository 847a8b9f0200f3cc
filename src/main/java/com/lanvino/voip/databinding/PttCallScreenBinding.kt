/*
 * Inflates ptt_call_screen with no parent and exposes its LinearLayout root and seven child views
 * as properties.
 */
package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.lanvino.voip.R

/** Binding for ptt_call_screen: the session's texts, the talk button and the controls. */
class PttCallScreenBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    /**
     * Property initializers run during construction in declaration order. Each view is therefore
     * looked up once, when inflate builds the binding, and its type comes from the property's
     * declared type.
     */
    val pttMainText: TextView = rootView.findViewById(R.id.ptt_main_text)
    val pttSubText: TextView = rootView.findViewById(R.id.ptt_sub_text)
    val pttTalk: Button = rootView.findViewById(R.id.ptt_talk)
    val pttTwoWayCall: Button = rootView.findViewById(R.id.ptt_two_way_call)
    val pttMute: ImageButton = rootView.findViewById(R.id.ptt_mute)
    val pttCallHead: Button = rootView.findViewById(R.id.ptt_call_head)
    val pttVolume: SeekBar = rootView.findViewById(R.id.ptt_volume)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Throws ClassCastException if the layout's root is not a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            PttCallScreenBinding(inflater.inflate(R.layout.ptt_call_screen, null, false) as LinearLayout)
    }
}
