package com.lanvino.common.util

/**
 * A list of observers that a controller or module hands out. Observers are held weakly, so the
 * caller keeps its observer in a field for as long as it wants to be notified.
 */
interface IObservable<T> {
    /** Adds [observer], held by a weak reference; adding the same observer twice has no effect. */
    fun attachWeakObserver(observer: T)

    /** Removes [observer]; nothing happens if it was not attached. */
    fun detachObserver(observer: T)
}
