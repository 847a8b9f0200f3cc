/*
 * Wraps Kotlin's filter and firstOrNull as static methods, so Java code can call them with a
 * lambda.
 */
package com.lanvino.common.util.kotlin

/** List helpers for Java code. */
object ListUtils {
    @JvmStatic fun <T> filter(items: Collection<T>, predicate: (T) -> Boolean): List<T> = items.filter(predicate)

    @JvmStatic fun <T> firstOrNull(items: List<T>, predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)
}
