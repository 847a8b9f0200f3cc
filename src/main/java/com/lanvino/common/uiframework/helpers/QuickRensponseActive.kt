package com.lanvino.common.uiframework.helpers

import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Signals each time the user picks a quick response to an incoming call. */
object QuickRensponseActive {
    private val subject = PublishSubject.create<GenericSignal>()

    fun getObservable(): Observable<GenericSignal> = subject

    fun quickResponseChosen() = subject.onNext(GenericSignal)
}
