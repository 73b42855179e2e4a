package com.lanvino.common.util

import java.lang.ref.WeakReference

/**
 * An [IObservable] that notifies its observers synchronously, on the thread that calls
 * [notifyObservers]. Observers are held weakly; ones that have been collected are dropped.
 * Attaching, detaching and notifying may happen on different threads.
 */
class SyncObservableDelegate<T> : IObservable<T> {
    private val mObservers = ArrayList<WeakReference<T>>()

    override fun attachWeakObserver(observer: T) {
        synchronized(mObservers) {
            mObservers.removeAll { it.get() == null }
            if (mObservers.none { it.get() === observer }) {
                mObservers.add(WeakReference(observer))
            }
        }
    }

    override fun detachObserver(observer: T) {
        synchronized(mObservers) {
            mObservers.removeAll { it.get() == null || it.get() === observer }
        }
    }

    /**
     * Runs [action] for each observer still attached. The list is copied first, so an observer may
     * attach or detach observers from inside its callback.
     */
    fun notifyObservers(action: INotificationAction<T>) {
        val observers = synchronized(mObservers) {
            mObservers.removeAll { it.get() == null }
            mObservers.mapNotNull { it.get() }
        }
        for (observer in observers) {
            action.execute(observer)
        }
    }
}
