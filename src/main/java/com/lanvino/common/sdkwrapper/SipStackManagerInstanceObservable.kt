package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The SIP stack manager once it is built; a new subscriber gets it at once. */
object SipStackManagerInstanceObservable {
    private val subject = BehaviorSubject.create<SipStackManager>().toSerialized()

    fun notifyNewValue(stackManager: SipStackManager) = subject.onNext(stackManager)

    fun getObservable(): Observable<SipStackManager> = subject
}
