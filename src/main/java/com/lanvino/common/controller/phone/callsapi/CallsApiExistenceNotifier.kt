package com.lanvino.common.controller.phone.callsapi

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** Hands the calls API to whoever waits for it, once the phone has made it. */
object CallsApiExistenceNotifier {
    private val mCallsApi = BehaviorProcessor.create<CallsApiImpl>().toSerialized()

    /** Emits the calls API as soon as it exists, and again whenever it is made anew. */
    @JvmStatic
    fun getFlowable(): Flowable<CallsApiImpl> = mCallsApi

    @JvmStatic
    fun onCreated(callsApi: CallsApiImpl) {
        mCallsApi.onNext(callsApi)
    }
}
