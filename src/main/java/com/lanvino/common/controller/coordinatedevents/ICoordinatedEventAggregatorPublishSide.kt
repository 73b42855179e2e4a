package com.lanvino.common.controller.coordinatedevents

/** What controllers see of the coordinated-event bus: they publish. */
interface ICoordinatedEventAggregatorPublishSide {
    fun sendCoordinatedEvent(type: CoordinatedEventType, data: Any?)
}
