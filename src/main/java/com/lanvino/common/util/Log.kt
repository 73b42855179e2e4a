/*
 * Passes each call on to android.util.Log at the matching level, logging a null message as empty
 * text. @JvmStatic lets Java callers use the methods as static calls on Log.
 */
package com.lanvino.common.util

/**
 * The app's log: a facade over [android.util.Log]. [bug] flags a state the code should never
 * reach, [fail] an error that was caught.
 */
object Log {
    @JvmStatic
    fun d(tag: String, msg: String?) {
        android.util.Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun d(tag: String, msg: String?, t: Throwable?) {
        android.util.Log.d(tag, msg.orEmpty(), t)
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        android.util.Log.i(tag, msg.orEmpty())
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        android.util.Log.w(tag, msg.orEmpty())
    }

    @JvmStatic
    fun w(tag: String, msg: String?, t: Throwable?) {
        android.util.Log.w(tag, msg.orEmpty(), t)
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        android.util.Log.e(tag, msg.orEmpty())
    }

    @JvmStatic
    fun e(tag: String, msg: String?, t: Throwable?) {
        android.util.Log.e(tag, msg.orEmpty(), t)
    }

    /**
     * Logged at error level with the "BUG: " prefix, so these lines can be told apart from
     * ordinary errors.
     */
    @JvmStatic
    fun bug(tag: String, msg: String?) {
        android.util.Log.e(tag, "BUG: ${msg.orEmpty()}")
    }

    /**
     * The message is the throwable's own, or empty when t or its message is null; it gets the
     * "FAIL: " prefix and is logged with t's stack trace.
     */
    @JvmStatic
    fun fail(tag: String, t: Throwable?) {
        android.util.Log.e(tag, "FAIL: ${t?.message.orEmpty()}", t)
    }

    @JvmStatic
    fun fail(tag: String, msg: String?, t: Throwable?) {
        android.util.Log.e(tag, "FAIL: ${msg.orEmpty()}", t)
    }
}
