/*
 * Hands out RxJava's shared io and computation schedulers and RxAndroid's main-thread scheduler,
 * with no scheduler made by this class.
 */
package com.lanvino.common.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The schedulers the running app uses.
 */
class SchedulerProviderProduction : SchedulerProvider {
    override fun io(): Scheduler = Schedulers.io()

    override fun computation(): Scheduler = Schedulers.computation()

    override fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}
