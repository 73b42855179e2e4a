/*
 * A single fan-out bus implementing both the publish and the listen side. Listeners sit in a
 * copy-on-write set, and each event is delivered synchronously, on the sender's thread, to every
 * listener present when sending starts.
 */
package com.lanvino.common.controller.coordinatedevents

import com.lanvino.common.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/** The app-wide coordinated-event bus: each event sent goes to every listener set. */
class CoordinatedEventAggregator : ICoordinatedEventAggregatorPublishSide, ICoordinatedEventAggregatorListenerSide {
    companion object {
        private const val TAG = "CoordinatedEventAggregator"
    }

    /**
     * Listeners may add or remove themselves during delivery without disturbing it, and
     * registering one listener twice keeps it once.
     */
    private val mListeners = CopyOnWriteArraySet<CoordinatedEventListener>()

    override fun sendCoordinatedEvent(type: CoordinatedEventType, data: Any?) {
        Log.d(TAG, "sendCoordinatedEvent $type to ${mListeners.size} listener(s)")
        mListeners.forEach { it.onCoordinatedEvent(type, data) }
    }

    override fun setCoordinatedEventListener(listener: CoordinatedEventListener) {
        mListeners.add(listener)
    }

    override fun removeCoordinatedEventListener(listener: CoordinatedEventListener) {
        mListeners.remove(listener)
    }
}
