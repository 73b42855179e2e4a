package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Tells when the call screen closed because the user picked a quick response to a ringing call. */
object QuickRensponseActive {
    private val mChosen = PublishSubject.create<Any>()

    @JvmStatic
    fun getObservable(): Observable<Any> = mChosen

    @JvmStatic
    fun quickResponseChosen() {
        mChosen.onNext(Unit)
    }
}
