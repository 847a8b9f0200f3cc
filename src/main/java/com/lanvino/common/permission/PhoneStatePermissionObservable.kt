package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether READ_PHONE_STATE is held; the SDK start waits for true. */
object PhoneStatePermissionObservable {
    private val subject = BehaviorSubject.create<Boolean>().toSerialized()

    @JvmStatic
    fun setNewValue(granted: Boolean) = subject.onNext(granted)

    @JvmStatic
    fun getObservable(): Observable<Boolean> = subject.distinctUntilChanged()
}
