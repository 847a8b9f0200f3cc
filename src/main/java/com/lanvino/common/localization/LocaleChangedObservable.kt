/*
 * Turns the platform's locale-changed broadcast into an Rx stream: a receiver registered at
 * construction pushes one GenericSignal into a subject for each broadcast.
 */
package com.lanvino.common.localization

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Signals each change of the device's language (the system's locale-changed broadcast). */
class LocaleChangedObservable(context: Context) {
    /**
     * A PublishSubject keeps no past value, so a subscriber hears only changes after it
     * subscribes.
     */
    private val subject = PublishSubject.create<GenericSignal>()

    /**
     * Typed as Observable, so callers see only the subscribe side.
     */
    val rxObservable: Observable<GenericSignal> = subject

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = subject.onNext(GenericSignal)
        }, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }
}
