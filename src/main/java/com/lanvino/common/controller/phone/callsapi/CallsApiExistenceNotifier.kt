package com.lanvino.common.controller.phone.callsapi

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * Hands the calls API to whoever waits for it, once the phone has made it. A calls API made anew
 * (by a new start of the app) replaces the old one: the old one's waiters are then let go.
 */
object CallsApiExistenceNotifier {
    @Volatile
    private var mCallsApi = BehaviorProcessor.create<CallsApiImpl>()

    @JvmStatic
    fun getFlowable(): Flowable<CallsApiImpl> = mCallsApi

    @JvmStatic
    @Synchronized
    fun onCreated(callsApi: CallsApiImpl) {
        if (mCallsApi.hasValue()) {
            mCallsApi.onComplete()
            mCallsApi = BehaviorProcessor.create()
        }
        mCallsApi.onNext(callsApi)
    }
}
