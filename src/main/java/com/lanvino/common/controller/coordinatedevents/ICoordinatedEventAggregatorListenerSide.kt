package com.lanvino.common.controller.coordinatedevents

/** What the UI sees of the coordinated-event bus: it listens. */
interface ICoordinatedEventAggregatorListenerSide {
    fun setCoordinatedEventListener(listener: CoordinatedEventListener)
    fun removeCoordinatedEventListener(listener: CoordinatedEventListener)
}
