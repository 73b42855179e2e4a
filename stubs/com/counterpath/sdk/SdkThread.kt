package com.counterpath.sdk

import java.util.concurrent.Executors

/**
 * Stand-in for the vendor engine's own thread (not served here): the engine's callbacks run on it,
 * one at a time, in the order they were posted.
 */
internal object SdkThread {
    private val mExecutor = Executors.newSingleThreadExecutor { Thread(it, "SdkThread").apply { isDaemon = true } }

    fun post(block: () -> Unit) {
        mExecutor.execute(block)
    }
}
