package com.lanvino.common.controller.coordinatedevents

/** Events that several parts of the app act on together. */
enum class CoordinatedEventType { COLLAB_PIN_REQUIRED }

/** Where such events are published. */
interface ICoordinatedEventAggregatorPublishSide {
    fun sendCoordinatedEvent(type: CoordinatedEventType, payload: Any?)
}
