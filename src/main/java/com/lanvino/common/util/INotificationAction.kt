package com.lanvino.common.util

/**
 * One notification handed to each observer of an [IObservable], e.g.
 * `INotificationAction { observer: IFooObserver -> observer.onFooChanged(foo) }`.
 */
fun interface INotificationAction<T> {
    fun execute(observer: T)
}
