/*
 * Shows a floating overlay image that reopens the call activity, driven by a main-thread
 * subscription to two sources: whether a call is on, and whether the app is in the background.
 * callsOn registers a listener on each calls API emitted, and switchMap removes it when the next
 * API arrives. start subscribes once, and show and hide, called only from that subscriber, share
 * the view field.
 */
package com.lanvino.common.uiframework.helpers

import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.lanvino.common.R
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

/**
 * The call head: while a call is on and no screen of the app is in front, a button floating over other apps (with
 * the overlay permission) that brings the call screen back.
 */
class CallHeads(
    private val application: Application,
    private val backgroundOrForeground: BackgroundOrForegroundObservable,
    private val permissionChecker: PermissionChecker,
) {
    private val windowManager = application.getSystemService(WindowManager::class.java)
    private var view: View? = null
    private var disposable: Disposable? = null

    /** Whether a call is on, now and on each change. */
    private val callsOn = CallsApiExistenceNotifier.flowable.toObservable().switchMap { api ->
        Observable.create<Boolean> { source ->
            val emitter = source.serialize()
            // A new call always means on; an ended call means off only when it was the last one.
            val listener = object : CallsApiAdapter() {
                override fun onNewCall(callInfo: CallInfo, isFirstCall: Boolean) = emitter.onNext(true)
                override fun onCallEnded(callInfo: CallInfo, lastCall: Boolean) = emitter.onNext(!lastCall)
            }
            api.addListener(listener)
            // On disposal or a switch to a newer API, the listener is removed, so an old API stops
            // reporting.
            emitter.setCancellable { api.removeListener(listener) }
            // Emitting the current state at once gives combineLatest a first value, e.g. true when
            // a call was already running.
            emitter.onNext(api.calls.isNotEmpty())
        }
    }

    @Synchronized
    fun start() {
        // Later calls keep the first subscription.
        if (disposable != null) return
        // The head shows only when all three conditions hold, and the overlay permission is
        // checked again on each change. LATEST backpressure keeps only the newest pair if the main
        // thread lags.
        disposable = Observables.combineLatest(callsOn, backgroundOrForeground.observable)
            .toFlowable(BackpressureStrategy.LATEST)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (callOn, state) ->
                if (callOn && state == BackgroundOrForegroundState.Background && permissionChecker.specialPermissions.canDrawOverlays()) show()
                else hide()
            }, { Log.fail(TAG, it) })
    }

    private fun show() {
        // Repeated true states add no second window.
        if (view != null) return
        val head = ImageView(application).apply {
            setImageResource(R.drawable.ic_stat_notify_incall)
            setOnClickListener {
                application.startActivity(Intent(application, ModuleClassFinder.getInstance().callActivityClass)
                    .setAction("com.lanvino.voip.action.ACTIVE_CALL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // TYPE_APPLICATION_OVERLAY needs the permission checked in start; FLAG_NOT_FOCUSABLE
        // leaves key input to the window below.
        windowManager.addView(head, WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
        view = head
    }

    private fun hide() {
        // With no view shown, repeated false states do nothing.
        view?.let { windowManager.removeView(it) }
        view = null
    }

    private companion object {
        const val TAG = "CallHeads"
    }
}
