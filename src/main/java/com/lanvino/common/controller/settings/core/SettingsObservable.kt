package com.lanvino.common.controller.settings.core

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Emits the Settings once they are loaded, and again each time they are loaded for another owner. */
object SettingsObservable {

    private val subject = BehaviorSubject.create<Settings>()

    @JvmStatic
    fun getObservable(): Observable<Settings> = subject

    internal fun publish(settings: Settings) = subject.onNext(settings)
}
