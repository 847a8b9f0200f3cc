package com.lanvino.common.rx

/** A value that may be missing, for Rx streams, which take no nulls. */
class Optional<T : Any> private constructor(private val value: T?) {
    fun asNullable(): T? = value

    companion object {
        @JvmStatic fun <T : Any> missing(): Optional<T> = Optional(null)
        @JvmStatic fun <T : Any> of(value: T): Optional<T> = Optional(value)
        @JvmStatic fun <T : Any> fromNullable(value: T?): Optional<T> = Optional(value)
    }
}
