/*
 * Checks that the observer delegate keeps each observer only once and stops notifying it once
 * detached; a counting observer records how often the notification action reaches it.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncObservableDelegateTest {
    private interface Counter {
        fun hit()
    }

    private class CountingObserver : Counter {
        var hits = 0
        override fun hit() {
            hits++
        }
    }

    @Test
    fun attachedObserverIsNotifiedOnceEvenIfAttachedTwice() {
        val delegate = SyncObservableDelegate<Counter>()
        val observer = CountingObserver()
        delegate.attachWeakObserver(observer)
        // The second attach of the same observer adds no duplicate, so one notification counts
        // once.
        delegate.attachWeakObserver(observer)

        delegate.notifyObservers(INotificationAction { it.hit() })

        assertEquals(1, observer.hits)
    }

    @Test
    fun detachedObserverIsNotNotified() {
        val delegate = SyncObservableDelegate<Counter>()
        val observer = CountingObserver()
        delegate.attachWeakObserver(observer)
        // Detaching right after attaching leaves no observer to notify.
        delegate.detachObserver(observer)

        delegate.notifyObservers(INotificationAction { it.hit() })

        assertEquals(0, observer.hits)
    }
}
