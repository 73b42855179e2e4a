package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/** Logs which component woke the app (a push, a notification action, ...), for diagnostics. */
object EntryPointTracker {
    private const val TAG = "EntryPointTracker"

    fun track(name: String) {
        Log.i(TAG, "App entered through $name")
    }
}
