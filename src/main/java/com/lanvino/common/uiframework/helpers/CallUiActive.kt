package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether the call screen is shown now; it publishes this as it starts and stops. */
object CallUiActive {
    private val mActive = BehaviorSubject.createDefault(false)

    @JvmStatic
    fun getObservable(): Observable<Boolean> = mActive

    @JvmStatic
    fun setActive(active: Boolean) {
        mActive.onNext(active)
    }
}
