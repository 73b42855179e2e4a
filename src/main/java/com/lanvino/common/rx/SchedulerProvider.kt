package com.lanvino.common.rx

import io.reactivex.Scheduler

/**
 * The schedulers a component runs its Rx work on, handed in so that a test can run it on its own.
 */
interface SchedulerProvider {
    /** For blocking work: I/O and calls into the SDK. */
    fun io(): Scheduler

    /** For CPU-bound work. */
    fun computation(): Scheduler

    /** Android's main thread, for results the UI reads. */
    fun mainThread(): Scheduler
}
