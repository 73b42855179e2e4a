package com.lanvino.common.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function4

/** The latest items of four streams together; destructure it as `(a, b, c, d)`. */
data class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)

/**
 * Emits the latest item of each source, once all four have emitted, and again each time one of
 * them emits.
 */
fun <A : Any, B : Any, C : Any, D : Any> combineLatest(
    source1: Flowable<A>,
    source2: Flowable<B>,
    source3: Flowable<C>,
    source4: Flowable<D>
): Flowable<Quadruple<A, B, C, D>> {
    return Flowable.combineLatest(
        source1, source2, source3, source4,
        Function4<A, B, C, D, Quadruple<A, B, C, D>> { a, b, c, d -> Quadruple(a, b, c, d) }
    )
}
