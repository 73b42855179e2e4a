package com.lanvino.common.util.internal

object SetUtils {
    /** The elements of [first] that [second] also holds, in [first]'s order. */
    @JvmStatic
    fun <T> intersection(first: Set<T>, second: Set<T>): Set<T> = first.intersect(second)
}
