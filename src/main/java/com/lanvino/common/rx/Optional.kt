/*
 * The constructor is private, so values come only from of, which wraps one, and from missing,
 * which returns one shared empty instance cast to the asked type.
 */
package com.lanvino.common.rx

/**
 * A value or its absence, for Rx streams, which cannot carry null.
 */
class Optional<T : Any> private constructor(private val value: T?) {

    /**
     * Only the wrapped values are compared, so of(1) equals of(1), and any two empty instances are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Optional<*> && other.value == value
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }

    companion object {
        private val MISSING = Optional<Any>(null)

        @JvmStatic
        fun <T : Any> of(value: T): Optional<T> {
            return Optional(value)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> missing(): Optional<T> {
            return MISSING as Optional<T>
        }
    }
}
