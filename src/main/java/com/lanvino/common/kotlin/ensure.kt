package com.lanvino.common.kotlin

/**
 * `ensure exhaustive when (x) { ... }` uses the `when` as a value, so the compiler insists that it covers every case.
 */
@Suppress("ClassName")
object ensure {
    infix fun <T> exhaustive(value: T): T = value
}
