package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether the call screen is in front; it starts as not active and the call screen reports its changes. */
object CallUiActive {
    private val subject = BehaviorSubject.createDefault(false)

    fun getObservable(): Observable<Boolean> = subject

    fun setActive(active: Boolean) = subject.onNext(active)
}
