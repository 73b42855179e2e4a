package com.lanvino.common.metrics

import android.os.SystemClock
import com.lanvino.common.util.Log

/** Times a piece of work and logs how long it took. */
object PerfLog {
    private const val TAG = "PerfLog"

    @JvmStatic
    fun startTrace(name: String): Trace = Trace(name, SystemClock.elapsedRealtime())

    class Trace(private val name: String, private val startMs: Long) {
        fun stopAndPrintToLog() {
            Log.d(TAG, "$name took ${SystemClock.elapsedRealtime() - startMs} ms")
        }
    }
}
