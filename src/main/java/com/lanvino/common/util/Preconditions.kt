package com.lanvino.common.util

object Preconditions {
    /** [reference] itself; NullPointerException with [message] when it is null. */
    @JvmStatic fun <T> checkNotNull(reference: T?, message: String): T = reference ?: throw NullPointerException(message)

    /** IllegalStateException with [message] when [expression] is false. */
    @JvmStatic fun checkState(expression: Boolean, message: String) {
        if (!expression) throw IllegalStateException(message)
    }
}
