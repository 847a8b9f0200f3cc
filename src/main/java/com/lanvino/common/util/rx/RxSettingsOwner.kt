package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The settings owner as an Rx stream: the current one first, then each new one. */
class RxSettingsOwner(private val settings: Settings) {

    private val subject = BehaviorSubject.createDefault(settings.owner)

    private val ownerObserver = ISettingsOwnerObserver { subject.onNext(settings.owner) }

    init {
        settings.attachWeakOwnerObserver(ownerObserver)
    }

    val behaviorObservable: Observable<String> get() = subject
}
