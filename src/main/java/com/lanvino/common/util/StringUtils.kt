package com.lanvino.common.util

object StringUtils {
    @JvmStatic fun join(separator: String, parts: Array<String>): String = parts.joinToString(separator)

    /** At most [maxLength] characters of [text]: the start is kept. */
    @JvmStatic fun truncateToLength(text: String?, maxLength: Int): String? = text?.take(maxLength)
}
