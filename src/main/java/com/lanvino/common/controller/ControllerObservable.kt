package com.lanvino.common.controller

import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Tells that the controllers have been created: the SDK start waits on it before it hands them to the SIP stack. */
object ControllerObservable {
    private val subject = BehaviorSubject.create<GenericSignal>().toSerialized()

    /** Emits once the controllers exist (at once to later subscribers). */
    @JvmStatic
    fun getObservable(): Observable<GenericSignal> = subject.hide()

    /** Called by the controller start once every controller is created. */
    @JvmStatic
    fun notifyControllersCreated() = subject.onNext(GenericSignal)
}
