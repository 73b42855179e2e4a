package com.lanvino.common.javashims;

/** A function of one argument, as Java code hands one to Kotlin. */
public interface JavaFunction1<T, R> {
    R apply(T t);
}
