/*
 * The push-to-talk call screen. onCreate wires the talk, mute, call-head and volume controls to
 * the presenter and subscribes to the conversations' close-dialog requests. onStart calls
 * presenter.onStart and sets the slider from the presenter's volume. It then collects the
 * presenter's text, two-way-call, mute-drawable and call-head streams into the views, so the
 * display follows the session state.
 */
package com.lanvino.voip.ui.ptt

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttConversations.UserEngagementForm
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.voip.databinding.PttCallScreenBinding
import kotlinx.coroutines.reactive.asFlow

/**
 * The PTT call screen: the channel or peer and what the session does, the talk button (held to talk), the two-way
 * call, mute and call-head buttons and the volume slider. It closes when the conversations close the dialog.
 */
class PttCallScreen : AbstractKotlinScreen<PttCallPresenter, PttCallScreenBinding>() {
    /**
     * Held in a field for as long as the screen exists; it is attached through attachWeakObserver.
     */
    private val closer = object : PttConversations.ICloseDialog {
        override fun closeDialogRequested() {
            // The request may arrive off the UI thread, so finishing is posted to it. The activity
            // is null-checked both times because the screen may be detached by then.
            activity?.runOnUiThread { activity?.finish() }
        }
    }

    override fun getPresenterClass() = PttCallPresenter::class.java

    override fun getTitle() = ""

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = PttCallScreenBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        presenter.pttConversations.closeDialogObservable.attachWeakObserver(closer)
        with(binding) {
            // Down engages the talk. Up or cancel disengages, so a gesture the system cancels
            // still stops talking.
            pttTalk.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> presenter.pttConversations.handleUserEngaged(UserEngagementForm.SoftTap)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> presenter.pttConversations.handleUserDisengaged(UserEngagementForm.SoftTap)
                }
                // Consuming every event, including the down, is what keeps the later up and cancel
                // events coming to this listener.
                true
            }
            // Decided once at creation and not updated afterwards.
            pttMute.visibility = if (presenter.isMuteAllowed) View.VISIBLE else View.GONE
            // Only toggles; the new icon arrives through muteButtonDrawable.
            pttMute.setOnClickListener { presenter.pttMute.toggle() }
            pttCallHead.setOnClickListener {
                presenter.pttCallHead.show()
                // The call head replaces this screen, so the activity is closed after showing it.
                activity?.finish()
            }
            pttVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                // Reported once, when the drag ends. The progress is scaled by 1/100, so 75
                // becomes 0.75.
                override fun onStopTrackingTouch(seekBar: SeekBar) = presenter.volumeAdjustedBySlider(seekBar.progress / 100f)
            })
        }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.onStart()
        with(binding) {
            // The inverse scaling, truncated: a volume of 0.567 puts the slider at 56.
            pttVolume.progress = (presenter.getVolumeZeroToOneForSlider() * 100).toInt()
            presenter.mainText.collectOnStart {
                // INVISIBLE keeps the text's space in the layout, unlike the GONE used for
                // buttons.
                pttMainText.visibility = if (it.visible) View.VISIBLE else View.INVISIBLE
                pttMainText.text = it.text
            }
            presenter.subText.collectOnStart {
                pttSubText.visibility = if (it.visible) View.VISIBLE else View.INVISIBLE
                pttSubText.text = it.text
            }
            presenter.twoWayCall.collectOnStart { call ->
                pttTwoWayCall.visibility = if (call.visible) View.VISIBLE else View.GONE
                // The click listener is replaced on every emission, so a click dials the latest
                // sipUri.
                pttTwoWayCall.setOnClickListener { presenter.startTwoWayCall(call.sipUri) }
            }
            presenter.muteButtonDrawable.collectOnStart { pttMute.setImageResource(it) }
            // callHeadsButtonVisible is a reactive-streams publisher, turned into a Flow with
            // asFlow.
            presenter.callHeadsButtonVisible.asFlow().collectOnStart { pttCallHead.visibility = if (it) View.VISIBLE else View.GONE }
        }
    }
}
