package com.lanvino.common.javashims

/** A one-argument function that Java code can hold and call. */
fun interface JavaFunction1<A, R> {
    fun apply(argument: A): R
}
