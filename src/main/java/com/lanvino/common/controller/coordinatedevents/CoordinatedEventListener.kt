/*
 * Receives each coordinated event's type and its payload, which may be null.
 */
package com.lanvino.common.controller.coordinatedevents

fun interface CoordinatedEventListener {
    fun onCoordinatedEvent(type: CoordinatedEventType, data: Any?)
}
