/*
 * Adds a floating button in an overlay window while a PTT session is open, and turns holding it
 * into PTT engagement. Show requests come in through an observer and are run on the main thread.
 * The session stream removes the button when its value is None, and it is also observed on the
 * main thread. The single view field is the state both paths share: show() adds a button only when
 * none is shown and call heads are allowed, and hide() removes it and clears the field.
 */
package com.lanvino.common.pushtotalk

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.PixelFormat
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.lanvino.common.R
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.UserEngagementForm
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The PTT call head: a button floating over other apps (it needs the overlay permission) while a PTT session is
 * open; holding it talks. It shows when the conversations ask for it or the PTT screen hands over to it, and goes
 * with the session.
 */
class PttCallHead(private val application: Application, private val pttConversations: PttConversations, private val pushToTalk: PushToTalk) {
    private val windowManager = application.getSystemService(WindowManager::class.java)
    private var view: View? = null

    /**
     * Held in a field so that it stays reachable for as long as this call head does.
     */
    private val showObserver = object : PttConversations.IShowCallHead {
        override fun showCallHeadRequested() {
            // show() runs on the main thread, like hide(), so the view field and the window
            // manager are only touched there.
            AndroidSchedulers.mainThread().scheduleDirect { show() }
        }
    }

    init {
        pttConversations.showCallHeadsObservable.attachWeakObserver(showObserver)
        pttConversations.sessionObservable.filter { it == PttSession.None }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hide() }, { Log.fail(TAG, it) })
    }

    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        // A request while the button is already shown is ignored, so at most one button is ever
        // added.
        if (view != null || !pushToTalk.canShowCallHeads) return
        val button = ImageView(application).apply {
            setImageResource(R.drawable.ic_ptt_call_button_24)
            // ACTION_DOWN engages and ACTION_UP or ACTION_CANCEL disengages. Returning true
            // consumes the down event, so the later events of the same gesture keep coming to this
            // listener.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> pttConversations.handleUserEngaged(UserEngagementForm.SoftTap)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pttConversations.handleUserDisengaged(UserEngagementForm.SoftTap)
                }
                true
            }
        }
        // TYPE_APPLICATION_OVERLAY is the window type that needs the overlay permission
        // canShowCallHeads checks. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        windowManager.addView(button, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
        view = button
    }

    private fun hide() {
        view?.let { windowManager.removeView(it) }
        view = null
    }

    private companion object {
        const val TAG = "PttCallHead"
    }
}
