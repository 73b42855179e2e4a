/*
 * The event kinds that the coordinated-event bus carries.
 */
package com.lanvino.common.controller.coordinatedevents

enum class CoordinatedEventType {
    COORDINATED_SUBSCRIPTION_STATE_CHANGED,
    COLLAB_PIN_REQUIRED
}
