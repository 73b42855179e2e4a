package com.lanvino.common.util

/**
 * Argument and state checks that fail fast: a broken assumption throws at once, with [message].
 */
object Preconditions {
    /** Returns [reference]; throws a [NullPointerException] with [message] when it is null. */
    @JvmStatic
    fun <T> checkNotNull(reference: T?, message: String): T {
        if (reference == null) {
            throw NullPointerException(message)
        }
        return reference
    }

    /** Throws an [IllegalStateException] with [message] when [expression] is false. */
    @JvmStatic
    fun checkState(expression: Boolean, message: String) {
        if (!expression) {
            throw IllegalStateException(message)
        }
    }
}
