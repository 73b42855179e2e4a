package com.lanvino.common.modules.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows toasts from any thread, on the main thread. */
class Toaster(private val context: Context) {
    private val mMainHandler = Handler(Looper.getMainLooper())

    /** Shows [text] as a long toast, whether the app is in the background or the foreground. */
    fun toastLongWhenInBackgroundOrForeground(text: String) {
        mMainHandler.post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }
}
