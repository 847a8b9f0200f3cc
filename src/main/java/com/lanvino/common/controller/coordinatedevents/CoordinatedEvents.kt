package com.lanvino.common.controller.coordinatedevents

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Events that several parts of the app act on together. */
enum class CoordinatedEventType { COLLAB_PIN_REQUIRED }

/** Where such events are published. */
interface ICoordinatedEventAggregatorPublishSide {
    fun sendCoordinatedEvent(type: CoordinatedEventType, payload: Any?)
}

/** Hands each published event, with its payload (if any), to those who listen to [events] then. */
class CoordinatedEventAggregator : ICoordinatedEventAggregatorPublishSide {
    private val subject = PublishSubject.create<Pair<CoordinatedEventType, Any?>>().toSerialized()

    val events: Observable<Pair<CoordinatedEventType, Any?>> = subject

    override fun sendCoordinatedEvent(type: CoordinatedEventType, payload: Any?) = subject.onNext(Pair(type, payload))
}
